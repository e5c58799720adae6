package com.elnoza.operator.loops;

import com.elnoza.operator.ParallelOperatorChain;
import com.elnoza.process.ports.CollectingOneToOneExtender;
import com.elnoza.process.ports.OneToOneExtender;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ports.metadata.SubprocessTransformRule;
import com.rapidminer.parameter.UndefinedParameterError;

/**
 * A {@link ParallelOperatorChain} that runs its one subprocess once per iteration. The operator's
 * inputs are handed to the subprocess in every iteration, and what the subprocess delivers is
 * collected over all iterations, one collection per output. The loop ports hand what one iteration
 * delivers to the next; connecting them makes the loop run sequentially.
 */
public abstract class ParallelLoopingOperatorChain extends ParallelOperatorChain {

	/** Operator inputs "input n", handed to the inner sources of the same name. */
	protected final OneToOneExtender inputExtender;

	/** Inner sinks "output n", collected for the operator outputs of the same name. */
	protected final CollectingOneToOneExtender outputExtender;

	/** Inner sinks "loop n", handed to the inner sources of the same name for the next iteration. */
	protected final OneToOneExtender loopExtender;

	public ParallelLoopingOperatorChain(OperatorDescription description, String subprocessName) {
		super(description, subprocessName);
		inputExtender = new OneToOneExtender("input", getInputPorts(), getSubprocess(0).getInnerSources()).startAndReturn();
		loopExtender = new OneToOneExtender("loop", getSubprocess(0).getInnerSinks(), getSubprocess(0).getInnerSources()).startAndReturn();
		outputExtender = new CollectingOneToOneExtender("output", getSubprocess(0).getInnerSinks(), getOutputPorts());
		outputExtender.start();
		getTransformer().addRule(inputExtender.makePassThroughRule());
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
		getTransformer().addRule(outputExtender.makePassThroughRule());
	}

	/** Starts every run with empty collections at the outputs. */
	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		outputExtender.reset();
		doWork(isLicensed, checkParallelizability());
	}

	/**
	 * Runs the loop.
	 * 
	 * @param isLicensed
	 *            if the license exists and is valid
	 * @param isParallizable
	 *            if the iterations may run in parallel
	 */
	public abstract void doWork(boolean isLicensed, boolean isParallizable) throws OperatorException;

	/** Connected loop ports pass results from one iteration to the next, so they run in order. */
	@Override
	protected boolean checkParallelizability() {
		return super.checkParallelizability() && !loopExtender.isConnected();
	}

	/** A copy of the example set, as {@link #getDataCopy(IOObject)} makes it. */
	protected ExampleSet getDataCopy(ExampleSet exampleSet) throws UndefinedParameterError {
		return (ExampleSet) getDataCopy((IOObject) exampleSet);
	}
}
