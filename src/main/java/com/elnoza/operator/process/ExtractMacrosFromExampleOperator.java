package com.elnoza.operator.process;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.tools.AttributeSubsetSelector;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeDateFormat;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.conditions.BooleanParameterCondition;
import com.rapidminer.tools.Tools;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * This operator fills macros from the example set. The macro names will be generated from the
 * attribute names by lower-casing their first character. So an attribute with name 'MyValue' will
 * get mapped to macro name '%{myValue}'. For date attributes the date format pattern is applied. If
 * the example selected by index contains missing values, they will be replaced by a placeholder
 * string, which can be specified by a parameter.
 * </p>
 */
public class ExtractMacrosFromExampleOperator extends Operator {

	public static final String PARAMETER_INDEX = "example_index";

	public static final String PARAMETER_DATE_FORMAT = "date_format";

	public static final String PARAMETER_SET_MISSING_INDICATOR = "set_missing_indicator";

	public static final String PARAMETER_MISSING_VALUE_INDICATOR = "missing_value_indicator";

	private InputPort exampleSetInputPort = getInputPorts().createPort("example set", ExampleSet.class);
	private OutputPort exampleSetOutputPort = getOutputPorts().createPort("example set");
	private AttributeSubsetSelector subsetSelector = new AttributeSubsetSelector(this, exampleSetInputPort);

	/**
	 * Constructor of this operator.
	 *
	 * @param description
	 *            the operator description
	 */
	public ExtractMacrosFromExampleOperator(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(exampleSetInputPort, exampleSetOutputPort);
		// Lets the attribute subset selection be checked against the incoming metadata.
		exampleSetInputPort.addPrecondition(subsetSelector.makePrecondition());
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet set = exampleSetInputPort.getData(ExampleSet.class);
		Set<Attribute> attributeSubset = subsetSelector.getAttributeSubset(set, false);
		// Without the checkbox, missing values become the empty string. With it, they take the
		// indicator parameter, default "?".
		String missingValueIndicator = "";
		if (getParameterAsBoolean(PARAMETER_SET_MISSING_INDICATOR)) {
			missingValueIndicator = getParameterAsString(PARAMETER_MISSING_VALUE_INDICATOR);
		}

		String dateFormat = getParameterAsString(PARAMETER_DATE_FORMAT);
		// The parameter is 1-based with a minimum of 1. Example: 1 selects the first example,
		// index 0.
		int index = getParameterAsInt(PARAMETER_INDEX) - 1;

		// Sets smaller than the requested position are rejected.
		if (index < 0 || index >= set.size()) {
			throw new UserError(this, 110, index + 1);
		}
		Example example = set.getExample(index);
		for (Attribute attribute : attributeSubset) {
			// Also kept for attributes that are neither nominal, numerical nor date-time.
			String value = missingValueIndicator; // default
			double doubleValue = example.getValue(attribute);
			if (!Double.isNaN(doubleValue)) {
				if (attribute.isNominal()) {
					// Nominal values are stored as mapping indices and are turned back into their
					// category text.
					value = attribute.getMapping().mapIndex((int) doubleValue);
				} else if (attribute.isNumerical()) {
					value = Tools.formatIntegerIfPossible(doubleValue, 16, false);
				} else if (attribute.isDateTime()) {
					// Date-time values are held as milliseconds since the epoch and are formatted
					// with the date format parameter.
					value = Tools.formatDateTime(new Date((long) doubleValue), dateFormat);
				}
			}
			// lower-case the first character of the attribute name, e.g. 'TravelTime' becomes 'travelTime':
			String macroName = attribute.getName();
			macroName = macroName.substring(0, 1).toLowerCase() + macroName.substring(1);
			// Names differing only in the case of their first character produce the same macro, so
			// one overwrites the other.
			getProcess().getMacroHandler().addMacro(macroName, value);

		}
		exampleSetOutputPort.deliver(set);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(subsetSelector.getParameterTypes());
		types.add(new ParameterTypeInt(PARAMETER_INDEX, "The index of the example to extract the macro values from.", 1, Integer.MAX_VALUE, 1, false));
		types.add(new ParameterTypeDateFormat(PARAMETER_DATE_FORMAT, "The date format used for filling the macros.", "yyyy-MM-dd HH:mm:ss", false));
		types.add(
				new ParameterTypeBoolean(PARAMETER_SET_MISSING_INDICATOR,
						"If checked, the missing value indicator can be changed from the default to use an empty String.", false, false));
		// Takes effect only when the checkbox above is set.
		ParameterType type = new ParameterTypeString(PARAMETER_MISSING_VALUE_INDICATOR,
				"The string used for indicating that a value was missing. Can be empty to use an empty string.", "?");
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_SET_MISSING_INDICATOR, true, true));
		types.add(type);
		type.setExpert(false);
		type.setOptional(true);
		return types;
	}

}
