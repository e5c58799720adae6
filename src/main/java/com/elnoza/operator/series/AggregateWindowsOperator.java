/*
 * Implements a RapidMiner operator that computes aggregations over windows placed relative to each
 * step through the input example set. Each aggregation names a source attribute, a relative start,
 * a relative end and an aggregation function. Definitions come from the aggregation_attributes
 * parameter list and, optionally, from rows of an example set on the window definition port, whose
 * columns are chosen by four definition parameters. doWork builds the shared controllerParameters,
 * collects and validates the definitions, drops those whose target attribute names collide, and
 * passes the rest to a WindowAggregationController whose result goes to the main output. A clone
 * of the input is delivered on the original port, and checkMetadata predicts output columns at
 * design time from the parameter list alone.
 */
package com.elnoza.operator.series;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.tools.aggregation.AbstractAggregationController;
import com.elnoza.tools.aggregation.AggregationControllerParameters;
import com.elnoza.tools.aggregation.TargetAttributeName;
import com.elnoza.tools.aggregation.WindowAggregationController;
import com.elnoza.tools.aggregation.function.AbstractAggregationConfiguration;
import com.elnoza.tools.aggregation.function.Aggregations;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessSetupError.Severity;
import com.rapidminer.operator.SimpleProcessSetupError;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.IncompatibleMDClassException;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.Port;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.ports.metadata.MetaDataInfo;
import com.rapidminer.operator.ports.metadata.MetaDataUnderspecifiedError;
import com.rapidminer.operator.ports.metadata.SimpleMetaDataError;
import com.rapidminer.operator.ports.metadata.SimplePrecondition;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeAttribute;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeEnumeration;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.ParameterTypeTupel;
import com.rapidminer.parameter.PortProvider;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.parameter.conditions.PortConnectedCondition;
import com.rapidminer.tools.Ontology;

import java.util.ArrayList;
import java.util.List;

/**
 * Aggregates over a given window, or over multiple windows.
 */
public class AggregateWindowsOperator extends LicensedOperator {

	/**
	 * Column names looked up in the window definition example set when the matching definition
	 * parameter is blank; they are also the defaults of those parameters.
	 */
	public static final String PARAMETER_INPUT_PORT_DEFAULT_ATTRIBUTE_NAME = "Attribute";
	public static final String PARAMETER_INPUT_PORT_DEFAULT_RELATIVE_START_NAME = "RelativeStart";
	public static final String PARAMETER_INPUT_PORT_DEFAULT_RELATIVE_END_NAME = "RelativeEnd";
	public static final String PARAMETER_INPUT_PORT_DEFAULT_AGGREGATION_NAME = "Aggregation";

	/**
	 * Operator name passed as an argument in several user errors and setup errors.
	 */
	private static final String OPERATOR_NAME = "Aggregate Windows";

	private static final String PARAMETER_KEEP_OTHER_ATTRIBUTES = "keep_other_attributes";
	private static final String PARAMETER_GENERATE_EXAMPLE_INDEX = "generate_example_index";
	private static final String PARAMETER_AGGREGATION_LIST = "aggregation_attributes";
	private static final String PARAMETER_AGGREGATIONS_ATTRIBUTE = "attribute";
	private static final String PARAMETER_AGGREGATIONS_TUPEL = "aggregation configurations";
	/**
	 * The relative start and end names appear in error messages to identify which tuple entry
	 * failed to parse or is underspecified.
	 */
	private static final String PARAMETER_AGGREGATION_RELATIVE_START = "aggregation relative start";
	private static final String PARAMETER_AGGREGATION_RELATIVE_END = "aggregation relative end";
	private static final String PARAMETER_AGGREGATION = "aggregation";
	private static final String PARAMETER_WINDOW_STEP_SIZE = "window_step_size";
	private static final String PARAMETER_IGNORE_MISSINGS = "ignore_missings";
	private static final String PARAMETER_WINDOW_BOUNDARY_HANDLING = "window_boundary_handling";
	/**
	 * Choices for window_boundary_handling; only index 1 turns on includeUpperBorder, so the
	 * default index 0 means start inclusive, end exclusive.
	 */
	private static final String[] boundaryHandling = { "start inclusive, end exclusive", "start exclusive, end inclusive" };
	/**
	 * These four parameters name the columns of the window definition example set that hold the
	 * source attribute, start, end and aggregation name.
	 */
	private static final String PARAMETER_ATTRIBUTE_DEFINITION = "attribute_definition";
	private static final String PARAMETER_RELATIVE_START_DEFINITION = "relative_start_definition";
	private static final String PARAMETER_RELATIVE_END_DEFINITOIN = "relative_end_definition";
	private static final String PARAMETER_AGGREGATION_DEFINITION = "aggregation_definition";

	// building blocks
	private InputPort exampleSetInputPort = getInputPorts().createPort("example set input", ExampleSet.class);
	/**
	 * The definition port is created without a data class; the constructor adds a precondition
	 * declaring example set metadata for it, and doWork reads it with getDataOrNull so it may stay
	 * unconnected.
	 */
	@SuppressWarnings("unchecked")
	private InputPort definitionInputPort = getInputPorts().createPort("window definition");
	private OutputPort exampleSetOutputPort = getOutputPorts().createPort("example set output");
	private OutputPort originalExampleSetOutputPort = getOutputPorts().createPort("original");

	/**
	 * Assigned at the start of each doWork and read by the definition builders for the input set,
	 * ignoreMissings and includeUpperBorder, so it must be set before getDefinedAggregations runs.
	 */
	private AggregationControllerParameters controllerParameters;

	/**
	 * Constructor for creating the operator with given description.
	 */
	public AggregateWindowsOperator(OperatorDescription description) {
		super(description);
		// Output metadata is produced by checkMetadata, which adds the predicted index, kept and
		// aggregated columns to the metadata this rule supplies.
		getTransformer().addRule(new GenerateNewExampleSetMDRule(exampleSetOutputPort) {

			@Override
			public MetaData modifyMetaData(ExampleSetMetaData unmodifiedMetaData) {
				return checkMetadata(unmodifiedMetaData);
			}
		});
		// The original port mirrors the input metadata, matching the clone delivered in doWork.
		getTransformer().addPassThroughRule(exampleSetInputPort, originalExampleSetOutputPort);
		// Declares example set metadata for the definition port; the port may stay unconnected
		// because its data is read with getDataOrNull.
		definitionInputPort.addPrecondition(new SimplePrecondition(definitionInputPort, new ExampleSetMetaData(), false));
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		// The license check comes first, so an unlicensed run fails before any port is read.
		if (!isLicensed) {
			throw new UserError(this, "toolkit.license_exceeded_functionality");
		}

		ExampleSet exampleSet = exampleSetInputPort.getData(ExampleSet.class);
		// The clone is taken before any aggregation work and is delivered on the original port
		// after the result.
		ExampleSet originalExampleSet = (ExampleSet) exampleSet.clone();

		// Null when the definition port carries no data; the port-based builder then contributes
		// nothing.
		ExampleSet parameterValuesExampleSet = definitionInputPort.getDataOrNull(ExampleSet.class);
		// Must precede getDefinedAggregations, which reads the input set and ignoreMissings
		// through this field.
		controllerParameters = getControllerParameters(exampleSet);
		List<AbstractAggregationConfiguration> aggMetaData = getDefinedAggregations(parameterValuesExampleSet);
		// Definitions sharing a target attribute name are reduced to one inside
		// getAggregationController before the controller is built.
		AbstractAggregationController controller = getAggregationController(aggMetaData);

		exampleSetOutputPort.deliver(controller.getResults());
		originalExampleSetOutputPort.deliver(originalExampleSet);
	}

	private AggregationControllerParameters getControllerParameters(ExampleSet exampleSet) throws UserError {
		// The step size is at least 1 by its parameter range; only the second boundary choice sets
		// includeUpperBorder.
		int resultFrequency = getParameterAsInt(PARAMETER_WINDOW_STEP_SIZE);
		boolean ignoreMissings = getParameterAsBoolean(PARAMETER_IGNORE_MISSINGS);
		boolean includeUpperBorder = getParameterAsString(PARAMETER_WINDOW_BOUNDARY_HANDLING).equals(boundaryHandling[1]);

		return new AggregationControllerParameters(this, exampleSet, resultFrequency, includeUpperBorder, ignoreMissings);
	}

	private List<AbstractAggregationConfiguration> getDefinedAggregations(ExampleSet parameterValuesExampleSet) throws UserError {
		// Parameter-list definitions come first and port rows are appended, so when both produce
		// the same target name the parameter definition is the one kept by the earlier-wins
		// de-duplication.
		List<AbstractAggregationConfiguration> aggMetaData = getAggregationsFromParameters();
		aggMetaData.addAll(getAggregationsFromParameterValuesExampleSet(parameterValuesExampleSet));

		// Reached when the parameter list is empty and the definition port gives no rows; this is
		// checked before validation so the error names the real cause.
		if (aggMetaData.size() == 0) {
			throw new UserError(this, "toolkit.no_aggregations_specified");
		}

		// Validation stops at the first bad definition, so one error is reported per run.
		for (AbstractAggregationConfiguration metaData : aggMetaData) {
			validateAggregationMetaData(metaData);
		}

		return aggMetaData;
	}

	private List<AbstractAggregationConfiguration> getAggregationsFromParameters() throws UserError {
		// get parameter and prepare data
		String[] aggregationTupels = null;
		// Splits the enumeration into one tuple string per row, each holding attribute, relative
		// start, relative end and aggregation name in that order.
		String enumeration = getParameterAsString(PARAMETER_AGGREGATION_LIST);
		aggregationTupels = ParameterTypeEnumeration.transformString2Enumeration(enumeration);

		ArrayList<AbstractAggregationConfiguration> res = new ArrayList<AbstractAggregationConfiguration>();
		for (String aggregation : aggregationTupels) {
			String[] tupel = ParameterTypeTupel.transformString2Tupel(aggregation);
			String sourceAttributeName = tupel[0];
			// May be null when the name is not in the input set; validateAggregationMetaData
			// reports that later rather than here.
			Attribute sourceAttribute = controllerParameters.exampleSet.getAttributes().get(sourceAttributeName);
			int lowerBound;
			try {
				// A parse failure names the parameter and the raw text, e.g. a start of "abc"
				// gives an illegal numeric value error for the relative start.
				lowerBound = Integer.parseInt(tupel[1]);
			} catch (NumberFormatException e) {
				throw new UserError(this, "toolkit.illegal_numeric_parameter_value", new Object[] { PARAMETER_AGGREGATION_RELATIVE_START, tupel[1] });
			}
			int upperBound;
			try {
				upperBound = Integer.parseInt(tupel[2]);
			} catch (NumberFormatException e) {
				throw new UserError(this, "toolkit.illegal_numeric_parameter_value", new Object[] { PARAMETER_AGGREGATION_RELATIVE_END, tupel[2] });
			}
			String aggregationName = tupel[3];
			// Unknown aggregation names are rejected before getMetaData is called with them.
			if (!Aggregations.isAvailable(aggregationName)) {
				throw new UserError(this, "toolkit.aggregation_not_found", new Object[] { aggregationName });
			}

			AbstractAggregationConfiguration metaData = Aggregations.getMetaData(aggregationName);
			metaData.init(sourceAttribute, sourceAttributeName, lowerBound, upperBound, controllerParameters.ignoreMissings);
			// The target name is derived from aggregation, source, both bounds and the global
			// boundary mode, so identical tuples yield identical names and are collapsed later in
			// getAggregationController.
			metaData.setTargetAttributeName(TargetAttributeName.getDefaultTargetAttributeName(aggregationName, sourceAttributeName, lowerBound, upperBound,
					controllerParameters.includeUpperBorder));
			res.add(metaData);
		}

		return res;
	}

	private List<AbstractAggregationConfiguration> getAggregationsFromParameterValuesExampleSet(ExampleSet paramSet) throws UserError {
		ArrayList<AbstractAggregationConfiguration> res = new ArrayList<AbstractAggregationConfiguration>();
		if (paramSet != null) {
			// get name of attribute to aggregate
			String mapAggregationAttributeName = getParameter(PARAMETER_ATTRIBUTE_DEFINITION);
			if (mapAggregationAttributeName.equals("")) {
				mapAggregationAttributeName = PARAMETER_INPUT_PORT_DEFAULT_ATTRIBUTE_NAME;
			}

			// check attribute in parameters example set
			Attribute aggregationAttributeNameAttribute = paramSet.getAttributes().get(mapAggregationAttributeName);
			if (aggregationAttributeNameAttribute == null) {
				throw new UserError(this, "toolkit.attribute_not_found_parameter", new Object[] { mapAggregationAttributeName });
			}
			// use of nominal
			if (!aggregationAttributeNameAttribute.isNominal()) {
				throw new UserError(this, "toolkit.1", new Object[] { mapAggregationAttributeName, OPERATOR_NAME, PARAMETER_ATTRIBUTE_DEFINITION });
			}

			// get name of relative start attribute to aggregate
			String mapAggregationLowerBoundName = getParameter(PARAMETER_RELATIVE_START_DEFINITION);
			if (mapAggregationLowerBoundName.equals("")) {
				mapAggregationLowerBoundName = PARAMETER_INPUT_PORT_DEFAULT_RELATIVE_START_NAME;
			}
			// check attribute in example set
			Attribute lowerBoundAttribute = paramSet.getAttributes().get(mapAggregationLowerBoundName);
			if (lowerBoundAttribute == null) {
				throw new UserError(this, "toolkit.attribute_not_found_parameter", new Object[] { mapAggregationLowerBoundName });
			}
			// use of numeric
			if (!lowerBoundAttribute.isNumerical()) {
				throw new UserError(this, "toolkit.2", new Object[] { mapAggregationLowerBoundName, OPERATOR_NAME, PARAMETER_RELATIVE_START_DEFINITION });
			}

			// get name of relative end attribute to aggregate
			String mapAggregationUpperBoundName = getParameter(PARAMETER_RELATIVE_END_DEFINITOIN);
			if (mapAggregationUpperBoundName.equals("")) {
				mapAggregationUpperBoundName = PARAMETER_INPUT_PORT_DEFAULT_RELATIVE_END_NAME;
			}
			// check attribute in example set
			Attribute upperBoundAttribute = paramSet.getAttributes().get(mapAggregationUpperBoundName);
			if (upperBoundAttribute == null) {
				throw new UserError(this, "toolkit.attribute_not_found_parameter", new Object[] { mapAggregationUpperBoundName });
			}
			// use of numeric
			if (!upperBoundAttribute.isNumerical()) {
				throw new UserError(this, "toolkit.2", new Object[] { mapAggregationUpperBoundName, OPERATOR_NAME, PARAMETER_RELATIVE_END_DEFINITOIN });
			}

			// get name of aggregation to method to aggregate
			String mapAggregationName = getParameter(PARAMETER_AGGREGATION_DEFINITION);
			if (getParameter(PARAMETER_AGGREGATION_DEFINITION).equals("")) {
				mapAggregationName = PARAMETER_INPUT_PORT_DEFAULT_AGGREGATION_NAME;
			}
			// check attribute in example set
			Attribute aggregationNameAttribute = paramSet.getAttributes().get(mapAggregationName);
			if (aggregationNameAttribute == null) {
				throw new UserError(this, "toolkit.attribute_not_found_parameter", new Object[] { mapAggregationName });
			}
			// use of nominal
			if (!aggregationNameAttribute.isNominal()) {
				throw new UserError(this, "toolkit.1", new Object[] { mapAggregationName, OPERATOR_NAME, PARAMETER_AGGREGATION_DEFINITION });
			}
			// Any exception inside the row loop, from reading values to building the
			// configuration, is replaced by one generic parsing error without the original cause.
			try {
				for (Example example : paramSet) {
					String aggregationName = example.getValueAsString(aggregationNameAttribute);
					// The cast truncates toward zero, so 2.7 becomes 2 and -1.5 becomes -1; a
					// missing value, stored as NaN, becomes 0.
					int lowerBound = (int) example.getValue(lowerBoundAttribute);
					int upperBound = (int) example.getValue(upperBoundAttribute);
					String sourceAttributeName = example.getValueAsString(aggregationAttributeNameAttribute);
					// A source name absent from the input set gives null here and is reported by
					// validateAggregationMetaData.
					Attribute sourceAttribute = controllerParameters.exampleSet.getAttributes().get(sourceAttributeName);

					// Unlike the parameter path, the aggregation name is not checked before this
					// call; validateAggregationMetaData checks every definition's name afterwards.
					AbstractAggregationConfiguration metaData = Aggregations.getMetaData(aggregationName);
					metaData.init(sourceAttribute, sourceAttributeName, lowerBound, upperBound, controllerParameters.ignoreMissings);
					metaData.setTargetAttributeName(TargetAttributeName.getDefaultTargetAttributeName(aggregationName, sourceAttributeName, lowerBound,
							upperBound, controllerParameters.includeUpperBorder));
					res.add(metaData);
				}
			} catch (Exception e) {
				throw new UserError(this, "toolkit.parsing_example_set");
			}
		}
		return res;
	}

	/**
	 * Each check relies on the previous ones: the aggregation must be known before its type
	 * support is queried, and the source attribute must be non-null before its type is read.
	 */
	private void validateAggregationMetaData(AbstractAggregationConfiguration metaData) throws UserError {
		if (!Aggregations.isAvailable(metaData.getAggregationName())) {
			throw new UserError(this, "toolkit.aggregation_not_found", new Object[] { metaData.getAggregationName() });
		}

		// An empty source name gets its own error before the lookup check, which would otherwise
		// report it only as not found.
		if (metaData.getSourceAttributeName().equals("")) {
			throw new UserError(this, "toolkit.attribute_empty", new Object[] { PARAMETER_AGGREGATIONS_ATTRIBUTE });
		}

		if (metaData.getSourceAttribute() == null) {
			throw new UserError(this, "toolkit.attribute_not_found", new Object[] { metaData.getSourceAttributeName() });
		}

		// checking for numerical
		if (metaData.getSourceAttribute().isNumerical() && !Aggregations.aggregationSupportsNumericalValues(metaData.getAggregationName())) {
			throw new UserError(this, "toolkit.1", new Object[] { metaData.getSourceAttributeName(), OPERATOR_NAME, "aggregation source attribute" });
		}

		// checking for nominal
		if (metaData.getSourceAttribute().isNominal() && !Aggregations.aggregationSupportsNominalValues(metaData.getAggregationName())) {
			throw new UserError(this, "toolkit.2", new Object[] { metaData.getSourceAttributeName(), OPERATOR_NAME, "aggregation source attribute" });
		}

		// Start must be strictly below end, e.g. start -3 and end 0 pass, while start 0 and end 0,
		// or start 2 and end 1, fail.
		if (metaData.lowerBound >= metaData.upperBound) {
			throw new UserError(this, "toolkit.wrong_window_specified", new Object[] { metaData.getAggregationName(), metaData.getSourceAttributeName(),
					metaData.lowerBound, metaData.upperBound });
		}
	}

	/**
	 * A definition whose target name matches an earlier one is marked for removal; removal happens
	 * after the scan so the list is not modified while it is iterated.
	 */
	private AbstractAggregationController getAggregationController(List<AbstractAggregationConfiguration> aggregationMetaDatas) throws OperatorException {
		// delete double definitions on a higher level
		List<AbstractAggregationConfiguration> toDelete = new ArrayList<AbstractAggregationConfiguration>();
		for (AbstractAggregationConfiguration container : aggregationMetaDatas) {
			// The count includes the container matching itself, so only the second and later
			// matches are marked.
			int compareCount = 0;
			if (toDelete.contains(container)) {
				// do not need to compare the element, as it is already marked for deletion
				continue;
			}
			for (AbstractAggregationConfiguration containerToCompare : aggregationMetaDatas) {
				if (container.getTargetAttributeName().equals(containerToCompare.getTargetAttributeName())) {
					compareCount++;
					// For [A, B, C] where A and C share a target name, the scan of A counts A then
					// C and marks C; the scan of C is skipped because C is already marked, and
					// removal leaves [A, B].
					if (compareCount > 1) {
						toDelete.add(containerToCompare);
					}
				}
			}
		}
		for (AbstractAggregationConfiguration container : toDelete) {
			// lastIndexOf returns an int, so the index-based remove is used and the later
			// occurrence, the one marked above, is dropped.
			aggregationMetaDatas.remove(aggregationMetaDatas.lastIndexOf(container));
		}

		if (aggregationMetaDatas.size() == 0) {
			throw new UserError(this, "toolkit.no_aggregations_specified_after_filtering");
		}

		// keep_other_attributes and generate_example_index are read here rather than in
		// getControllerParameters and go straight to the controller.
		return new WindowAggregationController(controllerParameters, 0, aggregationMetaDatas, getParameterAsBoolean(PARAMETER_KEEP_OTHER_ATTRIBUTES),
				getParameterAsBoolean(PARAMETER_GENERATE_EXAMPLE_INDEX));
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Extends the inherited parameter list; the first two flags also decide which columns
		// checkMetadata predicts.
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeBoolean(PARAMETER_KEEP_OTHER_ATTRIBUTES,
				"This will copy all attributes from the input example set to the output example set. "
						+ "If the step size is greater than 1, only the corresponding examples will be copied.",
				false, false));

		types.add(new ParameterTypeBoolean(PARAMETER_GENERATE_EXAMPLE_INDEX,
				"Generate an example index which corresponds to the step of the aggregation.", true, false));

		// Tuple entries are read back by position as attribute, start, end and aggregation in
		// getAggregationsFromParameters and checkMetadata, so their order here must not change.
		types.add(new ParameterTypeEnumeration(PARAMETER_AGGREGATION_LIST,
				"Aggregations to calculate on the provided exampleSet. This can be left empty if aggregations are supplied via the window definition input port. Parameters are from left to right: "
						+ "<ul><li>Attribute to calculate the aggregation on</li><li>relative start of the aggregation window</li><li>relative end of the aggregation window</li><li>Aggregation to calculate</li></ul>",
				new ParameterTypeTupel(PARAMETER_AGGREGATIONS_TUPEL, "configuration for the aggregation",
						new ParameterType[] { new ParameterTypeAttribute(PARAMETER_AGGREGATIONS_ATTRIBUTE, "The attribute on which to calculate.",
								exampleSetInputPort, false),
								new ParameterTypeInt(PARAMETER_AGGREGATION_RELATIVE_START,
										"The relative start of the aggregation window. Needs to be less than the end and is relative to the position in the data set which is forwarded by window step size during application.",
										Integer.MIN_VALUE, Integer.MAX_VALUE, false),
								new ParameterTypeInt(PARAMETER_AGGREGATION_RELATIVE_END,
										"The relative end of the aggregation window. Needs to be greater than the start and is relative to the position in the data set which is forwarded by window step size during application.",
										Integer.MIN_VALUE, Integer.MAX_VALUE, false),
								new ParameterTypeCategory(PARAMETER_AGGREGATION, "The aggregation to calculate.", Aggregations.getAvailableAggregations(), 0) }),
				false));

		// The lower bound of 1 keeps the step size positive.
		types.add(new ParameterTypeInt(PARAMETER_WINDOW_STEP_SIZE,
				"The frequency in which an aggregation result is generated. E.g.: A frequency of 2, then every 2 ''examples'' an aggregation is calculated, starting with the first example in the provided example set.",
				1, Integer.MAX_VALUE, 1, false));

		types.add(new ParameterTypeBoolean(PARAMETER_IGNORE_MISSINGS,
				"If set to true, a missing value will be ignored in the resulting aggregated value.", true, false));

		types.add(new ParameterTypeCategory(PARAMETER_WINDOW_BOUNDARY_HANDLING, "Select how to handle boundaries of the windows.", boundaryHandling, 0, false));

		// Supplies the definition port to the PortConnectedCondition instances below, which tie
		// the four definition parameters to whether that port is connected.
		final PortProvider configProvider = new PortProvider() {

			@Override
			public Port getPort() {
				return definitionInputPort;
			}
		};

		// Column choices come from the definition port's metadata, and the default equals the
		// fallback used when the parameter is blank at run time.
		ParameterType type = new ParameterTypeAttribute(PARAMETER_ATTRIBUTE_DEFINITION,
				"The attribute in the <em>Parameter ExampleSet</em> which holds the name for the <em>attribute</em> to aggregate. If left blank, this defaults to ''"
						+ PARAMETER_INPUT_PORT_DEFAULT_ATTRIBUTE_NAME + "''.",
				definitionInputPort, true, false);
		type.setDefaultValue(PARAMETER_INPUT_PORT_DEFAULT_ATTRIBUTE_NAME);
		type.registerDependencyCondition(new PortConnectedCondition(this, configProvider, false, true));
		types.add(type);

		type = new ParameterTypeAttribute(PARAMETER_RELATIVE_START_DEFINITION,
				"The attribute in the <em>Parameter ExampleSet</em> which holds the value for the <em>relative start</em>. If left blank, this defaults to ''LowerBound''.",
				definitionInputPort, true, false);
		type.setDefaultValue(PARAMETER_INPUT_PORT_DEFAULT_RELATIVE_START_NAME);
		type.registerDependencyCondition(new PortConnectedCondition(this, configProvider, false, true));
		types.add(type);

		type = new ParameterTypeAttribute(PARAMETER_RELATIVE_END_DEFINITOIN,
				"The attribute in the <em>Parameter ExampleSet</em> which holds the value for the <em>relative end</em>. If left blank, this defaults to ''UpperBound''.",
				definitionInputPort, true, false);
		type.setDefaultValue(PARAMETER_INPUT_PORT_DEFAULT_RELATIVE_END_NAME);
		type.registerDependencyCondition(new PortConnectedCondition(this, configProvider, false, true));
		types.add(type);

		type = new ParameterTypeAttribute(PARAMETER_AGGREGATION_DEFINITION,
				"The attribute in the <em>Parameter ExampleSet</em> which holds the name for the <em>aggregation</em> to calculate. If left blank, this defaults to ''"
						+ PARAMETER_INPUT_PORT_DEFAULT_AGGREGATION_NAME + "''.",
				definitionInputPort, true, false);
		type.setDefaultValue(PARAMETER_INPUT_PORT_DEFAULT_AGGREGATION_NAME);
		type.registerDependencyCondition(new PortConnectedCondition(this, configProvider, false, true));
		types.add(type);

		return types;
	}

	/**
	 * Runs at design time on the metadata supplied by the rule, adding the predicted columns and
	 * returning it; on most errors it returns the metadata as built so far and records an error
	 * instead.
	 */
	private ExampleSetMetaData checkMetadata(ExampleSetMetaData unmodifiedMetaData) {
		ExampleSetMetaData set = null;
		try {
			set = exampleSetInputPort.getMetaData(ExampleSetMetaData.class);
		} catch (IncompatibleMDClassException e1) {
			// Incompatible input metadata ends the check without reporting an error.
			return unmodifiedMetaData;
		}

		// everything else cannot be checked
		if (set == null) {
			// Without input metadata nothing else can be checked, so only the underspecified error
			// is raised.
			addError(new MetaDataUnderspecifiedError(exampleSetInputPort));
			return unmodifiedMetaData;
		}

		ExampleSetMetaData paramSet = null;
		try {
			// paramSet stays null if the metadata class does not match; it is only consulted when
			// the parameter list is empty.
			paramSet = definitionInputPort.getMetaData(ExampleSetMetaData.class);
		} catch (IncompatibleMDClassException e) {
			// do nothing
		}

		String[] aggregationTupels = null;
		try {
			String enumeration = getParameterAsString(PARAMETER_AGGREGATION_LIST);
			aggregationTupels = ParameterTypeEnumeration.transformString2Enumeration(enumeration);
		} catch (UndefinedParameterError e) {
			// will be handled in next line
		}
		// At least one source of definitions is required: an empty list with no definition
		// metadata is reported as an underspecified parameter list.
		if (aggregationTupels == null || aggregationTupels.length == 0) {
			if (paramSet == null) {
				addError(new SimpleProcessSetupError(Severity.ERROR, getPortOwner(), "toolkit.parameter.underspecified",
						new Object[] { PARAMETER_AGGREGATION_LIST }));
				return unmodifiedMetaData;
			}
			// Only a definition set known to be empty triggers this; an unknown count passes, and
			// the check continues afterwards.
			if (paramSet.getNumberOfExamples().isAtMost(0) == MetaDataInfo.YES) {
				addError(new SimpleProcessSetupError(Severity.ERROR, getPortOwner(), "toolkit.aggregate.windowset.empty", new Object[] {}));
			}
		}

		boolean includeUpperBorder;
		try {
			// Same derivation as getControllerParameters, so predicted target names match those
			// produced at run time.
			includeUpperBorder = getParameterAsString(AggregateWindowsOperator.PARAMETER_WINDOW_BOUNDARY_HANDLING).equals(boundaryHandling[1]);
		} catch (UndefinedParameterError e1) {
			addError(new SimpleProcessSetupError(Severity.ERROR, getPortOwner(), "toolkit.parameter.underspecified",
					new Object[] { PARAMETER_WINDOW_BOUNDARY_HANDLING }));
			return unmodifiedMetaData;
		}
		// Columns are added in the order index, kept input attributes, then one per tuple.
		if (getParameterAsBoolean(PARAMETER_GENERATE_EXAMPLE_INDEX)) {
			unmodifiedMetaData.addAttribute(new AttributeMetaData("ExampleIndex", Ontology.INTEGER));
		}
		if (getParameterAsBoolean(PARAMETER_KEEP_OTHER_ATTRIBUTES)) {
			unmodifiedMetaData.addAllAttributes(set.getAllAttributes());
		}
		// Only parameter-list tuples are predicted here; rows of the definition port are not read,
		// so their columns appear only at run time.
		for (String tupel : aggregationTupels) {
			String[] aggregation = ParameterTypeTupel.transformString2Tupel(tupel);

			String sourceAttributeName = aggregation[0];
			String aggregationName = aggregation[3];
			try {
				AttributeMetaData sourceAttribute = set.getAttributeByName(sourceAttributeName);
				// These support checks mirror validateAggregationMetaData; the first failure stops
				// the whole check, leaving columns of earlier tuples already added.
				if (sourceAttribute.isNumerical() && !Aggregations.aggregationSupportsNumericalValues(aggregationName)) {
					addError(new SimpleMetaDataError(Severity.ERROR, exampleSetInputPort, "exampleset.parameters.attribute_not_numerical",
							new Object[] { sourceAttribute.getName() }));
					return unmodifiedMetaData;
				} else if (sourceAttribute.isNominal() && !Aggregations.aggregationSupportsNominalValues(aggregationName)) {
					addError(new SimpleMetaDataError(Severity.ERROR, exampleSetInputPort, "exampleset.parameters.attribute_not_nominal",
							new Object[] { sourceAttribute.getName() }));
					return unmodifiedMetaData;
				}
			} catch (final Exception e) {
				// Any exception from the lookup or the type tests is reported as the attribute
				// parameter being underspecified.
				addError(new SimpleProcessSetupError(Severity.ERROR, getPortOwner(), "toolkit.parameter.underspecified",
						new Object[] { PARAMETER_AGGREGATIONS_ATTRIBUTE }));
				return unmodifiedMetaData;
			}

			int lowerBound;
			try {
				lowerBound = Integer.parseInt(aggregation[1]);
			} catch (NullPointerException | NumberFormatException e) {
				addError(new SimpleProcessSetupError(Severity.ERROR, getPortOwner(), "toolkit.parameter.underspecified",
						new Object[] { PARAMETER_AGGREGATION_RELATIVE_START }));
				return unmodifiedMetaData;
			}

			int upperBound;
			try {
				upperBound = Integer.parseInt(aggregation[2]);
			} catch (NullPointerException | NumberFormatException e) {
				addError(new SimpleProcessSetupError(Severity.ERROR, getPortOwner(), "toolkit.parameter.underspecified",
						new Object[] { PARAMETER_AGGREGATION_RELATIVE_END }));
				return unmodifiedMetaData;
			}

			// Unlike the other errors this one does not return, so a column is still predicted for
			// an inverted or empty window.
			if (lowerBound >= upperBound) {
				addError(new SimpleProcessSetupError(Severity.ERROR, getPortOwner(), "toolkit.window.boundaries",
						new Object[] { sourceAttributeName, aggregationName }));
			}

			String defaultTargetAttributeName = TargetAttributeName.getDefaultTargetAttributeName(aggregationName, sourceAttributeName, lowerBound, upperBound,
					includeUpperBorder);
			// Each predicted aggregation column is typed numerical, whatever the aggregation or
			// source type.
			AttributeMetaData metaData = new AttributeMetaData(defaultTargetAttributeName, Ontology.NUMERICAL);
			unmodifiedMetaData.addAttribute(metaData);
		}
		return unmodifiedMetaData;
	}
}
