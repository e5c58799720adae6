/*
 * Tries every combination of values for chosen inner-operator parameters, runs the evaluation
 * subprocess once per combination, and passes on the outputs of the run whose performance vector
 * ranks highest. Each entry of the parameters list pairs an operator-and-parameter tuple with a
 * value specification. getValues expands each specification, getCombinations crosses the results,
 * runCombination sets one combination and runs one iteration, and better keeps the winner. doWork
 * picks either a parallel path, which runs each combination on its own clone, or a sequential
 * path, which reuses this operator and hands loop ports on between iterations. Runs whose error is
 * ignored drop out of the comparison.
 */
package com.elnoza.operator.optimization;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.loops.ParallelLoopingOperatorChain;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.gui.properties.ConfigureParameterOptimizationDialogCreator;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.performance.PerformanceVector;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeConfiguration;
import com.rapidminer.parameter.ParameterTypeInnerOperator;
import com.rapidminer.parameter.ParameterTypeList;
import com.rapidminer.parameter.ParameterTypeParameterValue;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.ParameterTypeTupel;
import com.rapidminer.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * This operator can be used to optimize parameters.
 * 
 */
public class OptimizeParametersOperator extends ParallelLoopingOperatorChain {

	public static final String PARAMETER_PARAMETERS = "parameters";
	public static final String PARAMETER_VALUES = "values";

	private static final String PARAMETER_OPERATOR_PARAMETER_PAIR = "operator_parameter_pair";
	private static final String PARAMETER_OPERATOR = "operator_name";
	private static final String PARAMETER_PARAMETER = "parameter_name";

	public final static String PARAMETER_ERROR_HANDLING = "error_handling";
	/**
	 * getParameterAsInt returns an index into these labels, so ERROR_FAIL and ERROR_IGNORE must
	 * match their order.
	 */
	public final static String[] ERROR_HANDLING_METHOD = new String[] { "fail on error", "ignore error" };
	public final static int ERROR_FAIL = 0;
	public final static int ERROR_IGNORE = 1;

	/**
	 * After each iteration, runCombination reads the PerformanceVector from this inner sink, so
	 * the subprocess must connect one here.
	 */
	private InputPort innerPerformanceSink;

	public OptimizeParametersOperator(OperatorDescription description) {
		super(description, "Evaluation Process");

		innerPerformanceSink = getSubprocess(0).getInnerSinks().createPort("performance");
	}

	@Override
	public void doWork(boolean isLicensed, boolean isParallizable) throws OperatorException {
		List<IOObject> inputData = inputExtender.getDataOrNull(IOObject.class);
		// The isLicensed and isParallizable arguments are not consulted here;
		// checkParallelizability alone chooses the path.
		boolean executeParallely = checkParallelizability();
		if (executeParallely) {
			doLoopAsynchronously(inputData);
		} else {
			doLoopSynchronously(inputData);
		}
	}

	/**
	 * Runs each combination on its own copy of this operator, as parallel tasks, and delivers the
	 * outputs of the best.
	 */
	private void doLoopAsynchronously(List<IOObject> inputData) throws OperatorException {
		List<String[]> parameters = getParameterList(PARAMETER_PARAMETERS);
		List<String[]> combinations = getCombinations(parameters);
		List<Callable<Map.Entry<PerformanceVector, List<IOObject>>>> tasks = new LinkedList<>();
		for (int i = 0; i < combinations.size(); i++) {
			String[] combination = combinations.get(i);
			// Each task gets its own clone with its own inner operators, so the parameters
			// runCombination sets on one copy do not touch another copy running at the same time.
			OptimizeParametersOperator copy = (OptimizeParametersOperator) cloneOperator(getName(), true);
			// The task number is i + 1, and the last flag is true only for the final combination.
			// The input is copied inside the task, so no two tasks share the same objects.
			tasks.add(ConcurrencyExecutionServiceProvider.INSTANCE.getService().prepareOperatorTask(getProcess(), copy, i + 1, i + 1 == combinations.size(), () -> {
				copy.inputExtender.deliver(getDataCopy(inputData));
				return copy.runCombination(parameters, combination);
			}));
		}
		Map.Entry<PerformanceVector, List<IOObject>> best = null;
		// better drops a null result, which comes from an ignored error; if every run fails this
		// way, nothing is delivered.
		for (Map.Entry<PerformanceVector, List<IOObject>> result : ConcurrencyExecutionServiceProvider.INSTANCE.getService().executeOperatorTasks(this, tasks)) {
			best = better(best, result);
		}
		if (best != null) {
			outputExtender.deliver(best.getValue());
		}
	}

	/**
	 * Runs the combinations one after the other, the loop ports handing on from one to the next, and
	 * delivers the outputs of the best.
	 */
	private void doLoopSynchronously(List<IOObject> inputData) throws ProcessStoppedException, OperatorException, UserError {
		List<String[]> parameters = getParameterList(PARAMETER_PARAMETERS);
		// Loop inputs are delivered once, before the first combination; after that,
		// performIteration feeds each iteration's loop outputs back in.
		loopExtender.deliver(getDataCopy(inputData));
		Map.Entry<PerformanceVector, List<IOObject>> best = null;
		for (String[] combination : getCombinations(parameters)) {
			inApplyLoop();
			// A fresh copy is delivered each time, so changes the inner process makes to its input
			// do not carry into the next combination.
			inputExtender.deliver(getDataCopy(inputData));
			best = better(best, runCombination(parameters, combination));
		}
		if (best != null) {
			outputExtender.deliver(best.getValue());
		}
	}

	/** The result of the greater performance, on a tie the earlier; a null result is skipped. */
	private static Map.Entry<PerformanceVector, List<IOObject>> better(Map.Entry<PerformanceVector, List<IOObject>> best, Map.Entry<PerformanceVector, List<IOObject>> result) {
		// The new result must compare strictly greater, so of two equal performances the one
		// already held stays; results ranked 0.8, 0.9, 0.9 keep the first 0.9.
		return result != null && (best == null || result.getKey().compareTo(best.getKey()) > 0) ? result : best;
	}

	/**
	 * Sets the combination's values on the inner operators and runs one iteration. Returns its
	 * performance and outputs, or null for a failed iteration that error_handling ignores.
	 */
	private Map.Entry<PerformanceVector, List<IOObject>> runCombination(List<String[]> parameters, String[] combination) throws OperatorException {
		try {
			for (int i = 0; i < combination.length; i++) {
				// Column 0 of each list entry is the operator/parameter tuple string, and position
				// i of the combination holds that parameter's value, so parameters and combination
				// share one order.
				String[] operatorAndParameter = ParameterTypeTupel.transformString2Tupel(parameters.get(i)[0]);
				// Looks the operator up by name among all inner operators. A missing name raises a
				// UserError, and as an OperatorException it is then handled by error_handling like
				// any other failure.
				Operator operator = getSubprocess(0).getAllInnerOperators().stream().filter(inner -> inner.getName().equals(operatorAndParameter[0])).findFirst()
						.orElseThrow(() -> new UserError(this, "toolkit.unknown_inner_operator", operatorAndParameter[0], getName()));
				operator.setParameter(operatorAndParameter[1], combination[i]);
			}
			List<IOObject> outputs = performIteration();
			return new AbstractMap.SimpleEntry<>(innerPerformanceSink.getData(PerformanceVector.class), outputs);
		} catch (ProcessStoppedException e) {
			throw e;
		} catch (OperatorException e) {
			if (getParameterAsInt(PARAMETER_ERROR_HANDLING) == ERROR_FAIL) {
				throw e;
			}
			return null;
		}
	}

	/** Every combination of the parameters' values, the first parameter changing fastest. */
	private static List<String[]> getCombinations(List<String[]> parameters) {
		List<List<String>> values = new ArrayList<>();
		// The product of the value counts: values {a,b} and {1,2,3} give 6. With no parameters it
		// stays 1, which yields one empty combination that changes nothing.
		int count = 1;
		for (String[] parameter : parameters) {
			values.add(getValues(parameter[1]));
			count *= values.get(values.size() - 1).size();
		}
		List<String[]> combinations = new ArrayList<>();
		for (int c = 0; c < count; c++) {
			String[] combination = new String[values.size()];
			// Decodes c in mixed radix: digit i is rest modulo the size of list i. For {a,b} ×
			// {1,2,3}, c = 3 gives 3 % 2 = 1 → b, then rest 1 and 1 % 3 = 1 → 2, so the
			// combination is (b, 2).
			for (int i = 0, rest = c; i < combination.length; rest /= values.get(i).size(), i++) {
				combination[i] = values.get(i).get(rest % values.get(i).size());
			}
			combinations.add(combination);
		}
		return combinations;
	}

	/**
	 * The values of a specification: a list "a,b,c", or a range "[min;max;steps;scale]" of steps + 1
	 * values from min to max, the scale linear, quadratic or logarithmic.
	 */
	private static List<String> getValues(String specification) {
		if (!specification.startsWith("[")) {
			// A list is trimmed and split on commas, dropping the spaces around them, so " 1, 2
			// ,3" gives 1, 2 and 3.
			return Arrays.asList(specification.trim().split("\\s*,\\s*"));
		}
		// Strips the brackets and reads min, max, steps and scale. The scale is compared exactly
		// against "logarithmic" and "quadratic"; anything else is treated as linear.
		String[] range = specification.substring(1, specification.length() - 1).split(";");
		double min = Double.parseDouble(range[0]);
		double max = Double.parseDouble(range[1]);
		int steps = Integer.parseInt(range[2]);
		List<String> values = new ArrayList<>();
		for (int i = 0; i <= steps; i++) {
			// x runs evenly from 0 to 1; steps 0 gives the single value min.
			double x = steps == 0 ? 0 : (double) i / steps;
			// For example, [1;10;3;linear] gives 1, 4, 7, 10; [1;100;2;logarithmic] gives 1, 10,
			// 100; and [0;10;2;quadratic] gives 0, 2.5, 10.
			double value = range[3].equals("logarithmic") ? min * Math.pow(max / min, x) : min + (max - min) * (range[3].equals("quadratic") ? x * x : x);
			// Whole numbers are written without a decimal point, so 4.0 becomes "4" while 2.5
			// stays "2.5".
			values.add(value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value));
		}
		return values;
	}

	/**
	 * Runs the subprocess once, passes the loop outputs back to the loop inputs when they are
	 * connected, and returns what reached the output ports.
	 */
	private List<IOObject> performIteration() throws OperatorException, UserError {
		getSubprocess(0).execute();

		if (loopExtender.isConnected()) {
			loopExtender.deliver(loopExtender.getDataOrNull(IOObject.class));
		}
		return outputExtender.getDataOrNull(IOObject.class);

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new LinkedList<>();

		// This configuration entry opens the optimization dialog; the parameters list itself is
		// hidden below.
		ParameterType type = new ParameterTypeConfiguration(ConfigureParameterOptimizationDialogCreator.class, this);
		type.setExpert(false);
		types.add(type);

		type = new ParameterTypeList(PARAMETER_PARAMETERS, "The parameters.",
				new ParameterTypeTupel(PARAMETER_OPERATOR_PARAMETER_PAIR, "The operator and it's parameter",
						new ParameterType[] { new ParameterTypeInnerOperator(PARAMETER_OPERATOR, "The operator."),
								new ParameterTypeString(PARAMETER_PARAMETER, "The parameter.") }),
				new ParameterTypeParameterValue(PARAMETER_VALUES, "The value specifications for the parameters."));
		type.setHidden(true);
		types.add(type);

		// Defaults to fail on error, which is index 0.
		type = new ParameterTypeCategory(PARAMETER_ERROR_HANDLING,
				"This selects the method for handling errors occuring during the execution of the inner process.",
				ERROR_HANDLING_METHOD, ERROR_FAIL, false);
		types.add(type);
		// The superclass's parameters follow this operator's own.
		List<ParameterType> superTypes = super.getParameterTypes();
		types.addAll(superTypes);
		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
