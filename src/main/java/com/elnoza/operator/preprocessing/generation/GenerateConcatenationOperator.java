/*
 * Builds one new polynominal attribute whose value for each example joins the values of several
 * source attributes with a separator, between an optional prefix and postfix. The source
 * attributes come either from a "|"-separated ordered list of names or from the attribute subset
 * selector, chosen by the modes parameter. Nominal values are copied as text, numbers go through a
 * DecimalFormat and date-time values through a SimpleDateFormat. The sources can then be removed,
 * and modifyMetaData predicts the same result at design time.
 */
package com.elnoza.operator.preprocessing.generation;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Attributes;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.AttributeFactory;
import com.rapidminer.operator.AbstractExampleSetProcessing;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessSetupError;
import com.rapidminer.operator.SimpleProcessSetupError;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.ports.metadata.SimpleMetaDataError;
import com.rapidminer.operator.tools.AttributeSubsetSelector;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeAttributeOrderingRules;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeDateFormat;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.parameter.conditions.EqualTypeCondition;
import com.rapidminer.tools.Ontology;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Concatenate nominal, numerical or Date/Time attributes.
 */
public class GenerateConcatenationOperator extends AbstractExampleSetProcessing {

	/**
	 * Subset selector limited to Ontology.ATTRIBUTE_VALUE types and bound to the input port; it
	 * supplies the attributes, metadata and parameters for selection mode.
	 */
	private AttributeSubsetSelector selector = new AttributeSubsetSelector(getParameterHandler(), getExampleSetInputPort(), new int[] { Ontology.ATTRIBUTE_VALUE });

	private static final String PARAMETER_REMOVE_CONCATENATED_ATTRIBUTES = "remove_concatenated_attributes";
	private static final String PARAMETER_ATTRIBUTE_NAME = "attribute_name";
	private static final String PARAMETER_SEPARATOR = "separator";
	private static final String PARAMETER_CONCAT_ATTRIBUTES = "concat_attributes";
	private static final String PARAMETER_DATE_FORMAT = "date_format";
	private static final String PARAMETER_NUMBER_FORMAT = "number_format";
	public static final String PARAMETER_SELECTION = "selection";
	public static final String PARAMETER_POSTFIX = "postfix";
	public static final String PARAMETER_PREFIX = "prefix";
	public static final String PARAMETER_MODES = "modes";
	/**
	 * The category parameter returns an index into this array, so "order" must stay at MODE_ORDER
	 * (0) and "selection" at MODE_SELECT (1).
	 */
	private static final String[] SELECTION_MODES = new String[] { "order", "selection" };
	/** Types of selection. */
	public static final int MODE_SELECT = 1;
	public static final int MODE_ORDER = 0;

	/**
	 * Empty defaults for the optional postfix and prefix parameters.
	 */
	private static final String ATTRIBUTE_NAME_POSTFIX = "";
	private static final String ATTRIBUTE_NAME_PREFIX = "";

	/**
	 * Create a new {@link GenerateConcatenationOperator}.
	 * 
	 * @param description
	 *            the {@link OperatorDescription} of this operator.
	 */
	public GenerateConcatenationOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		final Attributes attributes = exampleSet.getAttributes();
		// Created up front but not attached to the table until every name has resolved, so a
		// UserError from a missing name leaves the example set unchanged.
		Attribute resultAttribute = AttributeFactory.createAttribute(getParameterAsString(PARAMETER_ATTRIBUTE_NAME), Ontology.POLYNOMINAL);

		Collection<Attribute> concatAttributes;

		if (getParameterAsInt(PARAMETER_MODES) == MODE_SELECT) {
			concatAttributes = selector.getAttributeSubset(exampleSet, false, true);
		} else {
			concatAttributes = new LinkedList<Attribute>();
			// Order mode keeps the listed order, e.g. "b|a" puts b's value before a's; the first
			// name not found aborts the run.
			String[] attributeNames = getParameterAsString(PARAMETER_CONCAT_ATTRIBUTES).split("\\|");

			for (String attributeName : attributeNames) {
				Attribute attribute = attributes.get(attributeName);
				if (attribute == null) {
					throw new UserError(this, "toolkit.no_selected_attribute", new Object[] { getName() });

				}
				concatAttributes.add(attribute);
			}
		}

		// The attribute needs a column in the table and registration in the attribute view before
		// setValue can write to it.
		exampleSet.getExampleTable().addAttribute(resultAttribute);
		attributes.addRegular(resultAttribute);

		String separator = getParameterAsString(PARAMETER_SEPARATOR);
		if (separator == null) {
			separator = "";
		}
		String numberFormatString = getParameterAsString(PARAMETER_NUMBER_FORMAT);
		if (numberFormatString == null) {
			numberFormatString = "";
		}
		// With the default pattern "0.#", 3.0 becomes "3" and 2.5 becomes "2.5".
		NumberFormat numberFormat = new DecimalFormat(numberFormatString);
		String dateFormatString = getParameterAsString(PARAMETER_DATE_FORMAT);
		if (dateFormatString == null) {
			dateFormatString = "";
		}
		// The default pattern is "yyyy-MM-dd HH:mm:ss", applied in the JVM's default time zone.
		DateFormat dateFormat = new SimpleDateFormat(dateFormatString);
		for (Example example : exampleSet) {
			StringBuilder builder = new StringBuilder();
			// The separator goes before every value except the first, so with separator "-" the
			// values x, 3 and y yield "x-3-y".
			boolean isFirst = true;

			String prefix = getParameterAsString(PARAMETER_PREFIX);
			String postfix = getParameterAsString(PARAMETER_POSTFIX);

			builder.append(prefix);

			for (Attribute concatAttribute : concatAttributes) {
				if (!isFirst) {
					builder.append(separator);
				}
				// An attribute that is not nominal, numerical or date-time appends no text, yet
				// isFirst is still cleared, so its separator is still written.
				if (concatAttribute.isNominal()) {
					builder.append(example.getNominalValue(concatAttribute));
				} else if (concatAttribute.isNumerical()) {
					builder.append(numberFormat.format(example.getValue(concatAttribute)));
				} else if (concatAttribute.isDateTime()) {
					// Date-time values are held as milliseconds in a double and are cast to long
					// for Date.
					builder.append(dateFormat.format(new Date((long) example.getValue(concatAttribute))));
				}
				isFirst = false;
			}

			builder.append(postfix);

			// A string passed to setValue is stored through the nominal mapping of the polynominal
			// result attribute.
			example.setValue(resultAttribute, builder.toString());
		}

		// Removal runs only after the loop because every example reads the source attributes; it
		// drops them from the attribute view only.
		if (getParameterAsBoolean(PARAMETER_REMOVE_CONCATENATED_ATTRIBUTES)) {
			for (Attribute attribute : concatAttributes) {
				attributes.remove(attribute);
			}
		}

		return exampleSet;
	}

	@Override
	protected MetaData modifyMetaData(ExampleSetMetaData metaData) throws UndefinedParameterError {
		// Works on a clone so the incoming metadata is left untouched.
		ExampleSetMetaData emd = metaData.clone();

		if (getParameterAsBoolean(PARAMETER_REMOVE_CONCATENATED_ATTRIBUTES)) {
			if (getParameterAsInt(PARAMETER_MODES) == MODE_SELECT) {
				// Selection mode removes, by name, each attribute the selector would pick from the
				// cloned metadata.
				ExampleSetMetaData selected = selector.getMetaDataSubset(emd, false);
				for (AttributeMetaData selectedAttribute : selected.getAllAttributes()) {
					AttributeMetaData attribute = emd.getAttributeByName(selectedAttribute.getName());
					if (attribute != null) {
						emd.removeAttribute(attribute);
					}
				}
			} else {
				String[] concatAttributeNames = getParameterAsString(PARAMETER_CONCAT_ATTRIBUTES).split("\\|");
				if (concatAttributeNames == null || concatAttributeNames.length <= 0) {
					addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "toolkit.no_selected_attribute"));
				}

				// Order mode reports each unknown name as a setup error on the input port instead
				// of throwing, then carries on with the others.
				for (String attributeName : concatAttributeNames) {
					AttributeMetaData attribute = emd.getAttributeByName(attributeName);
					if (attribute == null) {
						addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, getExampleSetInputPort(), "attribute_missing", new Object[] { attributeName }));
					} else {
						emd.removeAttribute(attribute);
					}
				}
			}
		}

		// The result attribute is added in every case, matching apply.
		emd.addAttribute(new AttributeMetaData(getParameterAsString(PARAMETER_ATTRIBUTE_NAME), Ontology.POLYNOMINAL));
		return emd;
	}

	@Override
	public boolean writesIntoExistingData() {
		// Returns false: apply writes only into the newly added attribute and never changes values
		// of existing ones.
		return false;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Mode defaults to order, so the concat_attributes list drives apply unless selection is
		// chosen.
		types.add(new ParameterTypeCategory(PARAMETER_MODES, "Determines whether to merge according to a sequence, or with the use of a selection",
				SELECTION_MODES, MODE_ORDER));
		types.add(new ParameterTypeString(PARAMETER_SEPARATOR, "The separator between the attribute's values"));
		types.add(new ParameterTypeString(PARAMETER_ATTRIBUTE_NAME, "The name of the new attribute containing the concatenation.", false));

		List<ParameterType> select = selector.getParameterTypes();
		for (ParameterType parameter : select) {
			// Each selector parameter is shown only while the mode equals selection.
			parameter.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_MODES, SELECTION_MODES, true, MODE_SELECT));
			types.add(parameter);
		}

		// The ordering editor offers nominal attributes from the input port; it is optional and
		// shown only in order mode.
		ParameterTypeAttributeOrderingRules order = new ParameterTypeAttributeOrderingRules(PARAMETER_CONCAT_ATTRIBUTES,
				"The order of the attributes to concatenate.", getExampleSetInputPort(), false, Ontology.NOMINAL);
		order.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_MODES, SELECTION_MODES, true, MODE_ORDER));
		order.setOptional(true);
		types.add(order);

		types.add(new ParameterTypeBoolean(PARAMETER_REMOVE_CONCATENATED_ATTRIBUTES,
				"If checked, all attributes that have been concatenated will be removed from the result.", false));

		types.add(new ParameterTypeDateFormat(PARAMETER_DATE_FORMAT, "Date format used for date and time attributes.", "yyyy-MM-dd HH:mm:ss", false));

		types.add(new ParameterTypeString(PARAMETER_NUMBER_FORMAT, "Number format used for numerical attributes.", "0.#", false));

		ParameterType prefix = new ParameterTypeString(PARAMETER_PREFIX, "A prefix that will be added to selected examples.", ATTRIBUTE_NAME_PREFIX,
				false);
		prefix.setOptional(true);
		types.add(prefix);

		ParameterType postfix = new ParameterTypeString(PARAMETER_POSTFIX, "A postfix that will be added to the selected examples.",
				ATTRIBUTE_NAME_POSTFIX, false);
		postfix.setOptional(true);
		types.add(postfix);

		// Every parameter, including the inherited ones, is marked non-expert so all appear in the
		// basic view.
		for (ParameterType typeI : types) {
			typeI.setExpert(false);
		}
		return types;
	}
}
