/*
 * Reads a performance vector and writes one criterion's macro average into a macro whose name
 * comes from a parameter, then forwards the vector unchanged. The macro type selects either the
 * main criterion or the criterion at a 1-based index, and the index parameter is shown only for
 * the second choice.
 */
package com.elnoza.operator.process;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.performance.PerformanceVector;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.conditions.EqualTypeCondition;

import java.util.List;

/**
 * Extract the main or an indexed performance criterion to a macro.
 *
 */
public class ExtractMacroFromPerformanceOperator extends Operator {

	public static final String PARAMETER_MACRO_NAME = "macro";
	public static final String PARAMETER_MACRO_TYPE = "macro_type";
	/**
	 * This parameter key contains a space and must be used exactly as written.
	 */
	public static final String PARAMETER_INDEX = "performance index";
	public static final String[] MACRO_TYPES = new String[] { "main", "by index" };

	private InputPort performanceInputPort = getInputPorts().createPort("performance", PerformanceVector.class);
	private OutputPort performanceOutputPort = getOutputPorts().createPort("performance");

	public ExtractMacroFromPerformanceOperator(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(performanceInputPort, performanceOutputPort);
	}

	public void doWork() throws OperatorException {
		PerformanceVector performance = performanceInputPort.getData(PerformanceVector.class);
		String macroName = getParameterAsString(PARAMETER_MACRO_NAME);
		String macroType = getParameterAsString(PARAMETER_MACRO_TYPE);
		String macroValue = "";
		switch (macroType) {
			case "main": {
				// The average is turned into text by string concatenation, so the macro holds the
				// decimal form of the `double`.
				macroValue += performance.getMainCriterion().getMakroAverage();
				break;
			}
			case "by index": {
				// the index parameter is 1-based
				int index = getParameterAsInt(PARAMETER_INDEX);
				// With three criteria, an index of 3 reads criterion 2, while an index of 4 raises
				// the out-of-range error. The parameter's lower bound of 1 keeps the index from
				// reaching 0.
				if (index <= performance.size()) {
					macroValue += performance.getCriterion(index - 1).getMakroAverage();
				} else {
					throw new UserError(this, "toolkit.performance.criterion_index_out_of_range", index, performance.size());
				}
				break;
			}
		}
		// Both branches either set `macroValue` or throw, so a macro is written only when a
		// criterion was read.
		getProcess().getMacroHandler().addMacro(macroName, macroValue);
		performanceOutputPort.deliver(performance);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterType type;
		type = new ParameterTypeString(PARAMETER_MACRO_NAME, "The resulting macro name", false);
		types.add(type);
		type = new ParameterTypeCategory(PARAMETER_MACRO_TYPE, "The value of the resulting macro", MACRO_TYPES, 0, false);
		types.add(type);
		type = new ParameterTypeInt(PARAMETER_INDEX, "The index of the performance criterion", 1, Integer.MAX_VALUE, 1, false);
		// The index parameter depends on `macro_type` and is tied to its entry at position 1, "by
		// index".
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_MACRO_TYPE, MACRO_TYPES, true, 1));
		types.add(type);
		return types;
	}
}
