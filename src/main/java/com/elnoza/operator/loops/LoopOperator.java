package com.elnoza.operator.loops;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.loops.control.BreakIterationException;
import com.elnoza.operator.loops.control.SkipIterationException;
import com.elnoza.parameters.conditions.NonEmptyStringParameterCondition;
import com.elnoza.process.ports.OneToOneExtender;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The loop operator contains a subprocess and executes it multiple times. The number of times is defined by the parameter
 * PARAMETER_NUMBER_OF_ITERATIONS.
 * 
 */
public class LoopOperator extends ParallelLoopingOperatorChain {

	/**
	 * The string is passed to the parent class as the name of the single subprocess that every
	 * iteration runs.
	 */
	public LoopOperator(OperatorDescription description) {
		super(description, "Loop");
	}

	public static final String PARAMETER_NUMBER_OF_ITERATIONS = "number_of_iterations";
	public static final String PARAMETER_ITERATION_MACRO = "iteration_macro";
	public static final String PARAMETER_START_COUNTING_WITH = "start_counting_with";

	@Override
	public void doWork(boolean isLicensed, boolean isParallizable) throws OperatorException {

		// The input is read once and handed out again for every iteration, so each iteration
		// starts from the same input list.
		List<IOObject> inputData = inputExtender.getDataOrNull(IOObject.class);

		// Parallel tasks only receive the operator input. Results are never fed back from one
		// iteration to the next, unlike the synchronous path.
		boolean executeParallely = checkParallelizability();
		if (executeParallely) {
			doLoopAsynchronously(inputData);
		} else {
			doLoopSynchronously(inputData);
		}
	}

	/**
	 * Runs the inner subprocess, as many time as given by the iterations parameter and waits for all
	 * of the parallel executions.
	 * 
	 * The subprocess inputs are given the valuse in inputData and the output is delivered to the
	 * outExtender.
	 * 
	 * @param inputData
	 * @throws OperatorException
	 */
	private void doLoopAsynchronously(List<IOObject> inputData) throws OperatorException {
		List<Callable<List<IOObject>>> tasks = new LinkedList<>();

		int numberOfIterations = getParameterAsInt(PARAMETER_NUMBER_OF_ITERATIONS);
		boolean setIterationMacro = isParameterSet(PARAMETER_ITERATION_MACRO);
		// Read once before the loop. Each task then carries its own macro value and does not
		// depend on the shared parameter state while it runs.
		final String iterationMacroName = setIterationMacro ? getParameterAsString(PARAMETER_ITERATION_MACRO) : null;

		if (numberOfIterations > 0) {
			for (int i = 0; i < numberOfIterations; i++) {
				// Integer addition happens before string concatenation. For example, i = 2 with
				// start 5 gives "7", not "25".
				final String iterationMacroValue = setIterationMacro ? (i + getParameterAsInt(PARAMETER_START_COUNTING_WITH) + "") : "";

				// the final copy of the LoopOperator is used to create a subprocess
				final LoopOperator copy = (LoopOperator) cloneOperator(getName(), true);

				// Every task gets its own clone, so parallel iterations never share ports or
				// subprocess state. The task number is 1-based, and the last task is flagged when
				// i + 1 equals the iteration count.
				Callable<List<IOObject>> task = ConcurrencyExecutionServiceProvider.INSTANCE.getService().prepareOperatorTask(getProcess(), copy, i + 1, i + 1 == numberOfIterations, new Callable<List<IOObject>>() {
					@Override
					public List<IOObject> call() throws Exception {
						// set input
						copy.inputExtender.deliver(getDataCopy(inputData));
						// set iteration macro
						if (setIterationMacro) {
							copy.getProcess().getMacroHandler().addMacro(iterationMacroName, iterationMacroValue);
						}

						return copy.performIteration();
					}
				});

				tasks.add(task);
			}

			// execute tasks (and wait for output)
			List<List<IOObject>> results = ConcurrencyExecutionServiceProvider.INSTANCE.getService().executeOperatorTasks(this, tasks);
			// put results of all tasks into the corresponding output ports
			List<OneToOneExtender.PortPair> managedPairs = outputExtender.getManagedPairs();
			// Results come back as one list per task. Each list is spread over the output pairs by
			// position and grouped with one collect per iteration.
			for (List<IOObject> loopResult : results) {
				// put iteration results into output port
				int i = 0;
				// The i-th object of an iteration goes to the i-th managed pair. A skipped
				// iteration returns an empty list, so nothing is received before its collect.
				for (IOObject result : loopResult) {
					// fill grouped elements
					managedPairs.get(i++).getInputPort().receive(result);
				}
				// use extender to group the elements of each iteration
				outputExtender.collect();
			}
		} else {
			// handle 0 and negative numbers, deliver input to loop component and nothing to the
			// subprocess
			inputExtender.deliver(getDataCopy(inputData));
			// With zero iterations the subprocess never runs. Input passes straight through to the
			// loop ports and the outputs are reset.
			loopExtender.deliver(getDataCopy(inputData));
			outputExtender.reset();
		}
	}

	/**
	 * Executes all iterations synchronously so that input is given by the looping outPorts and
	 * results feed back to the looping inPorts.
	 * 
	 * @throws ProcessStoppedException
	 * @throws UserError
	 * @throws OperatorException
	 */
	private void doLoopSynchronously(List<IOObject> inputData) throws ProcessStoppedException, OperatorException, UserError {

		// set looping inputs for initialization of looping variables
		loopExtender.deliver(getDataCopy(inputData));

		// Start-counting and macro parameters are read again on every iteration. With 3 iterations
		// and start 1, the macro takes the values "1", "2", "3".
		int numberOfIterations = getParameterAsInt(PARAMETER_NUMBER_OF_ITERATIONS);
		for (int i = 0; i < numberOfIterations; i++) {
			if (isParameterSet(PARAMETER_ITERATION_MACRO)) {
				getProcess().getMacroHandler().addMacro(getParameterAsString(PARAMETER_ITERATION_MACRO), (i + getParameterAsInt(PARAMETER_START_COUNTING_WITH)) + "");
			}
			inApplyLoop();

			// set inputs
			inputExtender.deliver(getDataCopy(inputData));
			// Iteration input is delivered only after the macro is set and inApplyLoop has run.
			try {
				// perform an iteration
				performIteration();
			} catch (BreakIterationException e) {
				// A break ends the loop at once, without collecting the broken iteration's output.
				// Iterations collected earlier are kept.
				e.finishBrokenOperators(this);
				return;
			}
			// collect outputs
			outputExtender.collect();
		}
	}

	/**
	 * Runs the subprocess once and returns its outputs. A skip turns into an empty list, so
	 * callers collect or spread it like a normal result.
	 */
	private List<IOObject> performIteration() throws OperatorException, UserError {
		try {
			// single subprocess
			getSubprocess(0).execute();

			// (possibly) pass transformed input back to input
			if (loopExtender.isConnected()) {
				// Looping outputs become the looping inputs of the next iteration only when the
				// loop ports are connected.
				loopExtender.deliver(loopExtender.getDataOrNull(IOObject.class));
			}

			// pass out the results after all looping configuration
			// get outputs
			return (outputExtender.getDataOrNull(IOObject.class));
		} catch (SkipIterationException e) {
			// finish execution for all subprocess operators
			e.finishSkippedOperators(this);
		}

		return new LinkedList<>();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new LinkedList<ParameterType>();
		types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_ITERATIONS, "The number of times that the inner process will be executed.", 0, Integer.MAX_VALUE, false));
		types.add(new ParameterTypeString(PARAMETER_ITERATION_MACRO, "Name of a macro that will contain the current iteration. Counting will start with the value specified by parameter start counting with. Can be left blank if no macro is needed.", true, false));

		ParameterType type;
		types.add(type = new ParameterTypeInt(PARAMETER_START_COUNTING_WITH, "The iteration count for the macro will start with this value.",
				0, Integer.MAX_VALUE, 0, false));
		type.registerDependencyCondition(new NonEmptyStringParameterCondition(this, PARAMETER_ITERATION_MACRO, true));

		// The parent class list must not be empty, otherwise get(0) throws.
		List<ParameterType> superTypes = super.getParameterTypes();
		types.addAll(superTypes);
		// move the first parameter of the super class to the front
		type = superTypes.get(0);
		// remove returns true here because superTypes were just appended, so the parent's first
		// parameter always ends up at position 0.
		if (types.remove(type)) {
			types.add(0, type);
		}

		return types;
	}

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }
}
