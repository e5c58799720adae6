package com.elnoza.operator.optimization;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.loops.ParallelLoopingOperatorChain;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.gui.properties.ConfigureParameterOptimizationDialogCreator;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeConfiguration;
import com.rapidminer.parameter.ParameterTypeInnerOperator;
import com.rapidminer.parameter.ParameterTypeList;
import com.rapidminer.parameter.ParameterTypeParameterValue;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.ParameterTypeTupel;

import java.util.LinkedList;
import java.util.List;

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
	 * Indices into this array must match ERROR_FAIL and ERROR_IGNORE, so reordering the labels
	 * changes the meaning of stored settings.
	 */
	public final static String[] ERROR_HANDLING_METHOD = new String[] { "fail on error", "ignore error" };
	public final static int ERROR_FAIL = 0;
	public final static int ERROR_IGNORE = 1;

	private InputPort innerPerformanceSink;

	/**
	 * Subprocess 0 is the "Evaluation Process". Its only fixed inner sink is the "performance"
	 * port created here.
	 */
	public OptimizeParametersOperator(OperatorDescription description) {
		super(description, "Evaluation Process");

		innerPerformanceSink = getSubprocess(0).getInnerSinks().createPort("performance");
	}

	@Override
	public void doWork(boolean isLicensed, boolean isParallizable) throws OperatorException {
		List<IOObject> inputData = inputExtender.getDataOrNull(IOObject.class);
		// The path is chosen by checkParallelizability() alone. Neither the isLicensed nor the
		// isParallizable argument is consulted in this method.
		boolean executeParallely = checkParallelizability();
		if (executeParallely) {
			doLoopAsynchronously(inputData);
		} else {
			doLoopSynchronously(inputData);
		}
	}

	private void doLoopAsynchronously(List<IOObject> inputData) throws OperatorException {
	}

	private void doLoopSynchronously(List<IOObject> inputData) throws ProcessStoppedException, OperatorException, UserError {
	}

	/**
	 * Runs the subprocess once. Loop outputs are fed back to the loop inputs only when connected,
	 * so the next iteration sees this iteration's results. Returns whatever reached the output
	 * extender, possibly null.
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

		ParameterType type = new ParameterTypeConfiguration(ConfigureParameterOptimizationDialogCreator.class, this);
		type.setExpert(false);
		types.add(type);

		// Each list entry pairs an inner operator and one of its parameter names with a value
		// specification. The list is hidden from the parameter panel, leaving the configuration
		// entry above as the visible editor.
		type = new ParameterTypeList(PARAMETER_PARAMETERS, "The parameters.",
				new ParameterTypeTupel(PARAMETER_OPERATOR_PARAMETER_PAIR, "The operator and it's parameter",
						new ParameterType[] { new ParameterTypeInnerOperator(PARAMETER_OPERATOR, "The operator."),
								new ParameterTypeString(PARAMETER_PARAMETER, "The parameter.") }),
				new ParameterTypeParameterValue(PARAMETER_VALUES, "The value specifications for the parameters."));
		type.setHidden(true);
		types.add(type);

		// The default is index ERROR_FAIL.
		type = new ParameterTypeCategory(PARAMETER_ERROR_HANDLING,
				"This selects the method for handling errors occuring during the execution of the inner process.",
				ERROR_HANDLING_METHOD, ERROR_FAIL, false);
		types.add(type);
		// Own parameters are listed before the inherited ones.
		List<ParameterType> superTypes = super.getParameterTypes();
		types.addAll(superTypes);
		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
