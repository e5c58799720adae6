/*
 * Builds a discretization model for the input example set from a second example set that specifies
 * the binning: each of its rows names a target attribute and gives a lower limit, an upper limit
 * and a bin count. The constructor registers design-time checks that the four chosen specification
 * columns have the right types. createPreprocessingModel repeats those checks on the actual data
 * and turns each specification row into an ascending array of bin limits, with optional infinite
 * outer limits. It passes these to DiscretizationModel together with the naming options. The names
 * and limit arrays share one index per specification row.
 */
package com.elnoza.operator.data.transformation;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.DiscretizationModel;
import com.elnoza.objects.DiscretizationModel.RangeNameSchema;
import com.elnoza.operator.LicensedAbstractDiscretizationOperator;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.metadata.AttributeParameterPrecondition;
import com.rapidminer.operator.preprocessing.PreprocessingModel;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeAttribute;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.conditions.EqualTypeCondition;
import com.rapidminer.tools.Ontology;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

/**
 * This operator discretizes the attributes named in a specification data set, using the lower
 * limit, upper limit and number of bins given there for each attribute.
 */
public class DiscretizeBySpecificationData extends LicensedAbstractDiscretizationOperator {

	/**
	 * Names the nominal column of the specification set that holds the target attribute names.
	 */
	public static final String PARAMETER_ATTRIBUTE_NAME_ATTRIBUTE = "attribute_name_attribute";

	/** The parameter name for &quot;Specifies the lower bounds of the discretized attributes.&quot; */
	public static final String PARAMETER_LOWER_LIMIT_ATTRIBUTE = "lower_limit_attribute";

	/** The parameter name for &quot;The number of bins of the discretized attributes.&quot; */
	public static final String PARAMETER_RANGES_ATTRIBUTE = "number_of_bins_attribute";

	/** The parameter name for &quot;Specifies the upper bounds of the discretized attributes.&quot; */
	public static final String PARAMETER_UPPER_LIMIT_ATTRIBUTE = "upper_limit_attribute";

	/**
	 * The parameter name for &quot;Discretization: Select, if a bin for everything smaller than the
	 * lower range should be created.&quot;
	 */
	public static final String PARAMETER_CREATE_NEGATIVE_INFINITY_BIN = "create_bin_below_lower_limit";

	/**
	 * The parameter name for &quot;Discretization: Select, if a bin for everything larger than the
	 * upper range should be created.&quot;
	 */
	public static final String PARAMETER_CREATE_POSITIVE_INFINITY_BIN = "create_bin_above_upper_limit";

	/**
	 * The parameter name for &quot;Discretization: Select, if the upper bound should be included
	 * into the bin.&quot;
	 */
	public static final String PARAMETER_INCLUDE_UPPER_LIMIT = "bins_include_upper_limit";

	/** The parameter name for &quot;Select the style in which the names of the bins are built.&quot; */
	public static final String PARAMETER_RANGE_NAME_SCHEMA = "bin_name_schema";

	/**
	 * The parameter name for &quot;The format string for the interval naming. 0 forces the digit, #
	 * allows it. 0000.#### will output a for digit integer part with a fraction of 4 digits max and
	 * less if possible. &quot;
	 */
	public static final String PARAMETER_RANGE_INTERVAL_FORMAT = "bin_interval_format";

	/** The parameter name for &quot;The prefix used for building the name.&quot; */
	public static final String PARAMETER_RANGE_NAME_PREFIX = "bin_name_prefix";

	/**
	 * Second input; it holds only binning specifications, while the data to discretize arrives
	 * through the inherited input.
	 */
	private InputPort specificationsInputPort = getInputPorts().createPort("specification set", ExampleSet.class);


	public DiscretizeBySpecificationData(OperatorDescription description) {
		super(description);

		// Metadata-time checks that each chosen specification column is nominal or numerical as
		// required; they only warn during process setup.
		specificationsInputPort.addPrecondition(new AttributeParameterPrecondition(specificationsInputPort, this, PARAMETER_ATTRIBUTE_NAME_ATTRIBUTE, Ontology.NOMINAL));
		specificationsInputPort.addPrecondition(new AttributeParameterPrecondition(specificationsInputPort, this, PARAMETER_LOWER_LIMIT_ATTRIBUTE, Ontology.NUMERICAL));
		specificationsInputPort.addPrecondition(new AttributeParameterPrecondition(specificationsInputPort, this, PARAMETER_UPPER_LIMIT_ATTRIBUTE, Ontology.NUMERICAL));
		specificationsInputPort.addPrecondition(new AttributeParameterPrecondition(specificationsInputPort, this, PARAMETER_RANGES_ATTRIBUTE, Ontology.NUMERICAL));
	}

	@Override
	public PreprocessingModel createPreprocessingModel(ExampleSet exampleSet, boolean isLicensed) throws OperatorException {
		ExampleSet specificationSet = specificationsInputPort.getData(ExampleSet.class);
		final boolean createNegativeInfinityBin = this.getParameterAsBoolean(PARAMETER_CREATE_NEGATIVE_INFINITY_BIN);
		final boolean createPositiveInfinityBin = this.getParameterAsBoolean(PARAMETER_CREATE_POSITIVE_INFINITY_BIN);
		// The category parameter returns the chosen constant's name, so valueOf maps it straight
		// back to the RangeNameSchema member listed in getParameterTypes.
		final RangeNameSchema nameSchema = RangeNameSchema.valueOf(getParameterAsString(PARAMETER_RANGE_NAME_SCHEMA));

		// A format is only parsed for schemas that put the interval into the bin name; otherwise
		// the model receives null.
		NumberFormat numberFormat = nameSchema.includesInterval() ? new DecimalFormat(getParameterAsString(PARAMETER_RANGE_INTERVAL_FORMAT)) : null;
		String attributeNameAttributeName = getParameterAsString(PARAMETER_ATTRIBUTE_NAME_ATTRIBUTE);
		String lowerLimitAttributeName = getParameterAsString(PARAMETER_LOWER_LIMIT_ATTRIBUTE);
		String upperLimitAttributeName = getParameterAsString(PARAMETER_UPPER_LIMIT_ATTRIBUTE);
		String numberOfRangesAttributeName = getParameterAsString(PARAMETER_RANGES_ATTRIBUTE);

		// Blank or missing column parameters fail before any lookup, so the lookups below never
		// run with an empty name.
		if (attributeNameAttributeName == null || attributeNameAttributeName.trim().isEmpty()) {
			throw new UserError(this, 205, new Object[] { PARAMETER_ATTRIBUTE_NAME_ATTRIBUTE, "" });
		}
		if (lowerLimitAttributeName == null || lowerLimitAttributeName.trim().isEmpty()) {
			throw new UserError(this, 205, new Object[] { PARAMETER_LOWER_LIMIT_ATTRIBUTE, "" });
		}
		if (upperLimitAttributeName == null || upperLimitAttributeName.trim().isEmpty()) {
			throw new UserError(this, 205, new Object[] { PARAMETER_UPPER_LIMIT_ATTRIBUTE, "" });
		}
		if (numberOfRangesAttributeName == null || numberOfRangesAttributeName.trim().isEmpty()) {
			throw new UserError(this, 205, new Object[] { PARAMETER_RANGES_ATTRIBUTE, "" });
		}

		// Lookups by name; null means the specification set has no column of that name, and each
		// case throws with that name.
		Attribute attributeNameAttribute = specificationSet.getAttributes().get(attributeNameAttributeName);
		Attribute lowerLimitAttribute = specificationSet.getAttributes().get(lowerLimitAttributeName);
		Attribute upperLimitAttribute = specificationSet.getAttributes().get(upperLimitAttributeName);
		Attribute numberOfBinsAttribute = specificationSet.getAttributes().get(numberOfRangesAttributeName);

		if (attributeNameAttribute == null) {
			throw new UserError(this, 160, new Object[] { attributeNameAttributeName });
		}
		if (lowerLimitAttribute == null) {
			throw new UserError(this, 160, new Object[] { lowerLimitAttributeName });
		}
		if (upperLimitAttribute == null) {
			throw new UserError(this, 160, new Object[] { upperLimitAttributeName });
		}
		if (numberOfBinsAttribute == null) {
			throw new UserError(this, 160, new Object[] { numberOfRangesAttributeName });
		}
		if (!attributeNameAttribute.isNominal()) {
			throw new UserError(this, "toolkit.1", new Object[] { attributeNameAttributeName, getName(), "attribute containing the attribute names" });
		}
		if (!lowerLimitAttribute.isNumerical()) {
			throw new UserError(this, "toolkit.2", new Object[] { lowerLimitAttributeName, getName(), "lower limit attribute" });
		}
		if (!upperLimitAttribute.isNumerical()) {
			throw new UserError(this, "toolkit.2", new Object[] { upperLimitAttributeName, getName(), "upper limit attribute" });
		}
		if (!numberOfBinsAttribute.isNumerical()) {
			throw new UserError(this, "toolkit.2", new Object[] { numberOfRangesAttributeName, getName(), "number of bins attribute" });
		}

		// Parallel arrays indexed by specification row; an empty specification set yields empty
		// arrays and so a model with nothing to discretize.
		String[] attributeNames = new String[specificationSet.size()];
		double[][] rangeLimits = new double[specificationSet.size()][];

		int i = 0;
		for (Example specification : specificationSet) {
			attributeNames[i] = specification.getNominalValue(attributeNameAttribute);
			final double lowerLimit = specification.getValue(lowerLimitAttribute);
			final double upperLimit = specification.getValue(upperLimitAttribute);
			// The cast truncates, so 3.7 becomes 3 bins; a missing count is NaN, casts to 0 and is
			// rejected by the check below.
			final int bins = (int) specification.getValue(numberOfBinsAttribute);

			if (bins < 1) {
				throw new UserError(this, "toolkit.min_number_of_bins", new Object[] { "1", bins });
			}

			// bins evenly spaced limits need bins + 1 entries, plus one slot for each requested
			// infinite limit.
			rangeLimits[i] = new double[bins + 1 + (createNegativeInfinityBin ? 1 : 0) + (createPositiveInfinityBin ? 1 : 0)];

			// Example: lower 0, upper 10, 4 bins and both outer bins give step 2.5 and limits
			// [-inf, 0, 2.5, 5, 7.5, 10, +inf].
			double stepSize = ((upperLimit - lowerLimit) / bins);
			if (bins == 0) {
				stepSize = 0;
			}

			// With a lower outer bin, index 0 is reserved for negative infinity, so the regular
			// limits shift up by one.
			int offset = createNegativeInfinityBin ? 1 : 0;
			for (int j = 0; j < bins + 1; j++) {
				rangeLimits[i][j + offset] = lowerLimit + j * stepSize;
			}
			if (createNegativeInfinityBin) {
				rangeLimits[i][0] = Double.NEGATIVE_INFINITY;
			}
			if (createPositiveInfinityBin) {
				// The last slot is free only when the positive bin was counted in the array
				// length; without it, the last entry is the upper limit itself.
				rangeLimits[i][rangeLimits[i].length - 1] = Double.POSITIVE_INFINITY;
			}
			i++;
		}


		// The include-upper-limit flag and the name prefix are read here and handed to the model
		// with the per-row limits and names.
		return new DiscretizationModel(exampleSet, rangeLimits, nameSchema, numberFormat, getParameterAsBoolean(PARAMETER_INCLUDE_UPPER_LIMIT), attributeNames, getParameterAsString(PARAMETER_RANGE_NAME_PREFIX));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// These four parameters choose columns of the specification port, not of the data to
		// discretize, so their value lists come from that port's metadata.
		types.add(new ParameterTypeAttribute(PARAMETER_ATTRIBUTE_NAME_ATTRIBUTE, "The attribute in the specification data set that contains the name of the target attribute.", specificationsInputPort, false, Ontology.NOMINAL));
		types.add(new ParameterTypeAttribute(PARAMETER_LOWER_LIMIT_ATTRIBUTE, "The attribute in the specification data set that contains the lowest limit of the desired binning. There will be one bin for smaller values or, if ranges_include_upper_limit is selected, smaller and equal values than this lowest limit.", specificationsInputPort, false, Ontology.NUMERICAL));
		types.add(new ParameterTypeAttribute(PARAMETER_UPPER_LIMIT_ATTRIBUTE, "The attribute in the specification data set that contains the highest limit of the desired binning. There will be one bin for greater or equal values or, if ranges_include_upper_limit is selected, strictly greater values than this highest limit.", specificationsInputPort, false, Ontology.NUMERICAL));
		types.add(new ParameterTypeAttribute(PARAMETER_RANGES_ATTRIBUTE, "The attribute defining the number of ranges. Needs to be at least 3.", specificationsInputPort, false, Ontology.NUMERICAL));

		types.add(new ParameterTypeBoolean(PARAMETER_INCLUDE_UPPER_LIMIT, "Select to make bins inclusiv their upper limits and exclusiv the lower limits. Otherwise bins are exclusiv their upper and inclusiv their lower limits.", false, false));
		types.add(new ParameterTypeBoolean(PARAMETER_CREATE_NEGATIVE_INFINITY_BIN, "Select to create a bin for values smaller or smaller and equal than the lower limit, depending whether the upper limit is inclusive or not. If not selected all values smaller than the lower value will become missing.", false, false));
		types.add(new ParameterTypeBoolean(PARAMETER_CREATE_POSITIVE_INFINITY_BIN, "Select to create a bin for values larger or larger and equal than the upper limit, depending whether the upper limit is inclusive or not. If not selected all values larger than the upper value will become missing.", false, false));

		RangeNameSchema[] namingSchemas = RangeNameSchema.values();
		String[] namingSchemaNames = new String[namingSchemas.length];

		for (int i = 0; i < namingSchemas.length; i++) {
			namingSchemaNames[i] = namingSchemas[i].name();
		}

		// Offers the schema names in declaration order, with the first one as the default.
		types.add(new ParameterTypeCategory(PARAMETER_RANGE_NAME_SCHEMA, "Select the naming style", namingSchemaNames, 0));

		ParameterType type = new ParameterTypeString(PARAMETER_RANGE_INTERVAL_FORMAT, "The format string for the interval naming. 0 forces the digit, # allows it. 0000.#### will output a for digit integer part with a fraction of 4 digits max and less if possible.",
				"0.###");
		// The interval format is shown only when the selected schema is at index 2 or 3 of
		// RangeNameSchema.values().
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_RANGE_NAME_SCHEMA, namingSchemaNames, true, new int[] { 2, 3 }));
		types.add(type);

		types.add(new ParameterTypeString(PARAMETER_RANGE_NAME_PREFIX, "The prefix used for building the name.", "bin", false));
		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

	/**
	 * Declares the model type that createPreprocessingModel returns.
	 */
	public Class<? extends PreprocessingModel> getPreprocessingModelClass() {
		return DiscretizationModel.class;
	}

}
