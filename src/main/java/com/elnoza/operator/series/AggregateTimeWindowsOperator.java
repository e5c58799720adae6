/*
 * Computes window aggregations over a time series. The input examples are put into increasing
 * timestamp order, and aggregation definitions are gathered from the aggregation_attributes
 * parameter list and, when it carries data, from the rows of the window definition example set. A
 * TimeWindowAggregationController then produces the results for each window step. doWork runs
 * getControllerParameters, getDefinedAggregations (which merges and validates both sources) and
 * getAggregationController (which drops configurations with a repeated target name and fixes the
 * first timestamp), in that order. At design time checkMetadata reads the same parameters against
 * input metadata to report setup errors and predict output attributes, and a clone of the input
 * taken before sorting leaves through the original port.
 */
package com.elnoza.operator.series;

import com.elnoza.data.exampleset.SortedExampleSet;
import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.tools.DateTools;
import com.elnoza.tools.TimeTools;
import com.elnoza.tools.aggregation.AbstractAggregationController;
import com.elnoza.tools.aggregation.AggregationControllerParameters;
import com.elnoza.tools.aggregation.TargetAttributeName;
import com.elnoza.tools.aggregation.TimeWindowAggregationController;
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

import java.time.Duration;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Operator with two inputs, the data and an optional window definition example set, and two
 * outputs, the aggregated result and the input clone; doWork refuses to run when the license flag
 * it receives is false.
 */
public class AggregateTimeWindowsOperator extends LicensedOperator {

    // default attribute names of the window definition input
    public static final String PARAMETER_INPUT_PORT_DEFAULT_ATTRIBUTE_NAME = "Attribute";
    /**
     * Column names used in the definition example set when the matching *_definition parameter is
     * empty; each is also set as that parameter's default value in getParameterTypes.
     */
    public static final String PARAMETER_INPUT_PORT_DEFAULT_REALATIVE_START_NAME = "RelativeStart";
    public static final String PARAMETER_INPUT_PORT_DEFAULT_RELATIVE_END_NAME = "RelativeEnd";
    public static final String PARAMETER_INPUT_PORT_DEFAULT_AGGREGATION_NAME = "Aggregation";
    private static final String OPERATOR_NAME = "Aggregate Time Windows";

    /**
     * Keys of the aggregation list and of its tuple fields; the field order attribute, relative
     * start, relative end, aggregation is what the parsing code reads as indexes 0 to 3.
     */
    private static final String PARAMETER_AGGREGATION_LIST = "aggregation_attributes";
    private static final String PARAMETER_AGGREGATIONS_ATTRIBUTE = "attribute";
    private static final String PARAMETER_AGGREGATIONS_TUPEL = "aggregation configurations";
    private static final String PARAMETER_AGGREGATION_RELATIVE_START = "aggregation relative start";
    private static final String PARAMETER_AGGREGATION_RELATIVE_END = "aggregation relative end";
    private static final String PARAMETER_AGGREGATION = "aggregation";
    /**
     * The step size is read twice: as the result frequency handed to the controller, and in
     * rastered start mode as the raster width for the first timestamp.
     */
    private static final String PARAMETER_WINDOW_STEP_SIZE = "window_step_size";
    private static final String PARAMETER_IGNORE_MISSINGS = "ignore_missings";
    private static final String PARAMETER_WINDOW_BOUNDARY_HANDLING = "window_boundary_handling";
    private static final String PARAMETER_TIME_UNIT = "time_unit";
    private static final String PARAMETER_TIMESTAMP = "timestamp_attribute";

    /**
     * Options for window_boundary_handling; only index 1 makes includeUpperBorder true, and that
     * flag is also passed to the target name generator, so reordering these strings changes
     * behaviour and the names used for duplicate detection.
     */
    private static final String[] boundaryHandling;
    static {
        boundaryHandling = new String[] { "start inclusive, end exclusive", "start exclusive, end inclusive" };
    }

    /**
     * Parameters naming which columns of the definition example set hold the source attribute,
     * relative start, relative end and aggregation name.
     */
    private static final String PARAMETER_ATTRIBUTE_DEFINITION = "attribute_definition";
    private static final String PARAMETER_RELATIVE_START_DEFINITION = "relative_start_definition";
    private static final String PARAMETER_RELATIVE_END_DEFINITION = "relative_end_definition";
    private static final String PARAMETER_AGGREGATION_DEFINITION = "aggregation_definition";

    private static final String PARAMETER_START_TIME_MODE = "determine_start_time_by";

    /**
     * Options for determine_start_time_by; index 0 starts at the first example's timestamp, index
     * 1 rounds that timestamp up onto the step raster in getAggregationController.
     */
    private static final String[] startTimeModes;
    static {
        startTimeModes = new String[] { "by first example", "by rastered first example" };
    }

    /**
     * The timestamp and aggregation attribute parameters take their attribute choices from this
     * port's metadata.
     */
    private InputPort exampleSetInputPort = getInputPorts().createPort("example set input", ExampleSet.class);
    /**
     * Created without a required data class so it may stay unconnected; the constructor only adds
     * a non-mandatory precondition, and doWork reads it with getDataOrNull.
     */
    private InputPort definitionInputPort = getInputPorts().createPort("window definition");
    private OutputPort exampleSetOutputPort = getOutputPorts().createPort("example set output");
    /**
     * Receives the clone of the input made before any sorting.
     */
    private OutputPort originalExampleSetOutputPort = getOutputPorts().createPort("original");

    /**
     * Registers the design-time metadata rules: the result port's metadata comes from
     * checkMetadata, the original port mirrors the input, and the definition port expects example
     * set metadata without requiring a connection.
     */
    public AggregateTimeWindowsOperator(OperatorDescription description) {
        super(description);
        getTransformer().addRule(new GenerateNewExampleSetMDRule(exampleSetOutputPort) {

            @Override
            public MetaData modifyMetaData(ExampleSetMetaData unmodifiedMetaData) {
                // checkMetadata adds the timestamp and the predicted target attributes to this
                // metadata, or returns it as it stands when the parameters cannot be checked.
                return checkMetadata(unmodifiedMetaData);
            }

        });
        getTransformer().addPassThroughRule(exampleSetInputPort, originalExampleSetOutputPort);
        definitionInputPort.addPrecondition(new SimplePrecondition(definitionInputPort, new ExampleSetMetaData(), false));
    }

    /**
     * Validates the timestamp parameter, brings the data into timestamp order, builds and
     * validates the aggregation configurations, and delivers the controller's results before the
     * original clone.
     */
    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        // The license check comes before any port is read, so an unlicensed run fails without
        // touching input data.
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }

        // get all parameters
        ExampleSet exampleSet = exampleSetInputPort.getData(ExampleSet.class);
        // The clone is taken before sorting, so the original output keeps the input order even
        // when a sorted view replaces exampleSet below.
        ExampleSet originalExampleSet = (ExampleSet) exampleSet.clone();
        // Null when the definition port has no data; getAggregationsFromParameterValuesExampleSet
        // then contributes no aggregations.
        ExampleSet parameterValuesExampleSet = definitionInputPort.getDataOrNull(ExampleSet.class);

        String timestampAttributeName = getParameter(PARAMETER_TIMESTAMP);
        Attribute timestampAttribute = exampleSet.getAttributes().get(timestampAttributeName);

        if (timestampAttributeName.equals("")) {
            throw new UserError(this, "toolkit.attribute_empty", PARAMETER_TIMESTAMP);
        }
        if (timestampAttribute == null) {
            throw new UserError(this, "toolkit.attribute_not_found", timestampAttributeName);
        }

        // Only date-time or plain integer timestamps pass; either kind is read through getValue as
        // a double for ordering and for the first timestamp.
        if (!(timestampAttribute.isDateTime()) && !(timestampAttribute.getValueType() == Ontology.INTEGER)) {
            throw new UserError(this, "toolkit.attribute_not_datetime_or_integer", timestampAttribute.getName(), OPERATOR_NAME, PARAMETER_TIMESTAMP);
        }

        // The time unit scales the relative window bounds, enters the target names and, in
        // rastered mode, sets the raster width; the zone is only handed to the controller.
        ChronoUnit chronoUnit = TimeTools.evaluateTimeUnitFromParameter(PARAMETER_TIME_UNIT, this);
        ZoneId zoneId = DateTools.evaluateZoneParameter(this);

        // order example set
        if (exampleSet.size() == 0) {
            // An empty set is rejected here because both the order scan below and the
            // first-timestamp lookup in getAggregationController read example 0.
            throw new UserError(this, 117);
        }
        int setSize = exampleSet.size();
        // One pass looks for any decrease, and equal neighbours count as ordered: for timestamps
        // 1, 3, 2 the scan stops at index 2 because 2 < 3 and the set gets wrapped, while 1, 1, 2
        // stays as it is.
        boolean needsSorting = false;
        double timeLastIteration = exampleSet.getExample(0).getValue(timestampAttribute);
        for (int i = 1; i < setSize; ++i) {
            double time = exampleSet.getExample(i).getValue(timestampAttribute);
            if (time < timeLastIteration) {
                needsSorting = true;
                break;
            }
            timeLastIteration = time;
        }
        if (needsSorting) {
            // Increasing order matters because the controller parameters are built from this set
            // and getAggregationController takes its example 0 as the earliest timestamp.
            exampleSet = new SortedExampleSet(exampleSet, SortedExampleSet.INCREASING, false, new Attribute[] { timestampAttribute });
        }

        // determine aggregations
        AggregationControllerParameters controllerParameters = getControllerParameters(exampleSet);
        // Parameter-list aggregations come first in this list and definition rows after them; that
        // order decides which configuration survives when target names collide.
        List<AbstractAggregationConfiguration> aggMetaData = getDefinedAggregations(parameterValuesExampleSet, controllerParameters, chronoUnit);
        // prepare aggregations
        AbstractAggregationController controller = getAggregationController(aggMetaData, controllerParameters, timestampAttribute, chronoUnit, zoneId);

        // and then, finally, do the work
        exampleSetOutputPort.deliver(controller.getResults());
        originalExampleSetOutputPort.deliver(originalExampleSet);
    }

    /**
     * Bundles step size, missing handling and boundary mode with this operator and the possibly
     * sorted example set, which later code uses for attribute lookups and the first timestamp.
     */
    private AggregationControllerParameters getControllerParameters(ExampleSet exampleSet) throws UserError {
        int resultFrequency = getParameterAsInt(PARAMETER_WINDOW_STEP_SIZE);
        boolean ignoreMissings = getParameterAsBoolean(PARAMETER_IGNORE_MISSINGS);
        // True only for the second option, start exclusive and end inclusive; the default option 0
        // yields false.
        boolean includeUpperBorder = getParameterAsString(PARAMETER_WINDOW_BOUNDARY_HANDLING).equals(boundaryHandling[1]);

        return new AggregationControllerParameters(this, exampleSet, resultFrequency, includeUpperBorder, ignoreMissings);
    }

    /**
     * Merges both aggregation sources and validates every entry. It fails only when neither source
     * yields anything, so an empty parameter list is accepted as long as the definition set has
     * rows.
     */
    private List<AbstractAggregationConfiguration> getDefinedAggregations(ExampleSet parameterValuesExampleSet,
            AggregationControllerParameters controllerParameters, ChronoUnit chronoUnit) throws UserError {
        List<AbstractAggregationConfiguration> aggMetaData = getAggregationsFromParameters(controllerParameters, chronoUnit);
        aggMetaData.addAll(getAggregationsFromParameterValuesExampleSet(parameterValuesExampleSet, controllerParameters, chronoUnit));

        // validate aggregation meta-data
        if (aggMetaData.size() == 0) {
            throw new UserError(this, "toolkit.no_aggregations_specified");
        }
        // Validation runs after the merge so that list entries and definition rows get identical
        // checks, including the availability check that definition rows skip while being read.
        for (AbstractAggregationConfiguration metaData : aggMetaData) {
            validateAggregationMetaData(metaData);
        }
        return aggMetaData;
    }

    /**
     * Turns each row of the aggregation_attributes list into an initialised configuration carrying
     * its default target name.
     */
    private List<AbstractAggregationConfiguration> getAggregationsFromParameters(AggregationControllerParameters controllerParameters, ChronoUnit chronoUnit)
            throws UserError {
        String[] aggregationTupels = null;
        String enumeration = getParameterAsString(PARAMETER_AGGREGATION_LIST);
        // The enumeration string splits into one tuple string per list row, and each tuple string
        // then splits into its four fields.
        aggregationTupels = ParameterTypeEnumeration.transformString2Enumeration(enumeration);
        ArrayList<AbstractAggregationConfiguration> res = new ArrayList<>();
        for (String aggregation : aggregationTupels) {
            // attribute, relative start, relative end, aggregation
            String[] tupel = ParameterTypeTupel.transformString2Tupel(aggregation);

            String sourceAttributeName = tupel[0];
            // Null for an unknown attribute name; the configuration is still built, and
            // validateAggregationMetaData rejects it after the merge.
            Attribute sourceAttribute = controllerParameters.exampleSet.getAttributes().get(sourceAttributeName);

            int lowerBound;
            try {
                // Bounds are parsed as int, so text that is not an integer or lies outside the int
                // range fails here with an error naming the relative start parameter.
                lowerBound = Integer.parseInt(tupel[1]);
            } catch (NumberFormatException e) {
                throw new UserError(this, "toolkit.illegal_numeric_parameter_value", PARAMETER_AGGREGATION_RELATIVE_START, tupel[1]);
            }
            int upperBound;
            try {
                upperBound = Integer.parseInt(tupel[2]);
            } catch (NumberFormatException e) {
                throw new UserError(this, "toolkit.illegal_numeric_parameter_value", PARAMETER_AGGREGATION_RELATIVE_END, tupel[2]);
            }
            String aggregationName = tupel[3];
            // Checked before Aggregations.getMetaData is asked for a configuration, so an unknown
            // aggregation is reported with its name.
            if (!Aggregations.isAvailable(aggregationName)) {
                throw new UserError(this, "toolkit.aggregation_not_found", aggregationName);
            }

            // The configuration is initialised with this tuple's source attribute, both bounds and
            // the missing-value setting shared by all aggregations.
            AbstractAggregationConfiguration metaData = Aggregations.getMetaData(aggregationName);
            metaData.init(sourceAttribute, sourceAttributeName, lowerBound, upperBound, controllerParameters.ignoreMissings);
            // The default target name combines aggregation, source name, bounds, boundary mode and
            // unit; getAggregationController compares these names to drop duplicates, and
            // checkMetadata builds the same name to predict output columns.
            metaData.setTargetAttributeName(TargetAttributeName.getDefaultTargetAttributeName(aggregationName, sourceAttributeName, lowerBound, upperBound,
                    controllerParameters.includeUpperBorder, chronoUnit));

            res.add(metaData);
        }

        return res;
    }

    /**
     * Reads one aggregation per row of the definition example set and returns an empty list when
     * the port had no data. Column names come from the four definition parameters, falling back to
     * the default constants when a parameter is empty.
     */
    private List<AbstractAggregationConfiguration> getAggregationsFromParameterValuesExampleSet(ExampleSet paramSet,
            AggregationControllerParameters controllerParameters, ChronoUnit chronoUnit) throws UserError {
        ArrayList<AbstractAggregationConfiguration> res = new ArrayList<>();
        if (paramSet == null)
            return res;

        // check attribute name for attribute to aggregate
        String mapAggregationAttributeName = getParameter(PARAMETER_ATTRIBUTE_DEFINITION);
        // The named column must exist and be nominal because its values are read as source
        // attribute names.
        if (mapAggregationAttributeName.equals(""))
            mapAggregationAttributeName = PARAMETER_INPUT_PORT_DEFAULT_ATTRIBUTE_NAME;
        Attribute aggregationAttributeNameAttribute = paramSet.getAttributes().get(mapAggregationAttributeName);
        if (aggregationAttributeNameAttribute == null) {
            throw new UserError(this, "toolkit.attribute_not_found_parameter", mapAggregationAttributeName);
        }
        if (!aggregationAttributeNameAttribute.isNominal()) {
            throw new UserError(this, "toolkit.1", mapAggregationAttributeName, OPERATOR_NAME, PARAMETER_ATTRIBUTE_DEFINITION);
        }

        // check attribute name for relative start of window
        String mapAggregationLowerBoundName = getParameter(PARAMETER_RELATIVE_START_DEFINITION);
        // The start and end columns must be numerical because their values are cast to int in the
        // row loop.
        if (mapAggregationLowerBoundName.equals(""))
            mapAggregationLowerBoundName = PARAMETER_INPUT_PORT_DEFAULT_REALATIVE_START_NAME;
        Attribute lowerBoundAttribute = paramSet.getAttributes().get(mapAggregationLowerBoundName);
        if (lowerBoundAttribute == null) {
            throw new UserError(this, "toolkit.attribute_not_found_parameter", mapAggregationLowerBoundName);
        }
        if (!lowerBoundAttribute.isNumerical()) {
            throw new UserError(this, "toolkit.2", mapAggregationLowerBoundName, OPERATOR_NAME, PARAMETER_RELATIVE_START_DEFINITION);
        }

        // check attribute name for relative end of window
        String mapAggregationUpperBoundName = getParameter(PARAMETER_RELATIVE_END_DEFINITION);
        if (mapAggregationUpperBoundName.equals(""))
            mapAggregationUpperBoundName = PARAMETER_INPUT_PORT_DEFAULT_RELATIVE_END_NAME;
        Attribute upperBoundAttribute = paramSet.getAttributes().get(mapAggregationUpperBoundName);
        if (upperBoundAttribute == null) {
            throw new UserError(this, "toolkit.attribute_not_found_parameter", mapAggregationUpperBoundName);
        }
        if (!upperBoundAttribute.isNumerical()) {
            throw new UserError(this, "toolkit.2", mapAggregationUpperBoundName, OPERATOR_NAME, PARAMETER_RELATIVE_END_DEFINITION);
        }

        // check attribute name for aggregation
        String mapAggregationName = getParameter(PARAMETER_AGGREGATION_DEFINITION);
        // Same fallback as the other columns: an empty parameter selects the default column, which
        // must be nominal to yield aggregation names.
        if (getParameter(PARAMETER_AGGREGATION_DEFINITION).equals(""))
            mapAggregationName = PARAMETER_INPUT_PORT_DEFAULT_AGGREGATION_NAME;
        Attribute aggregationNameAttribute = paramSet.getAttributes().get(mapAggregationName);
        if (aggregationNameAttribute == null) {
            throw new UserError(this, "toolkit.attribute_not_found_parameter", mapAggregationName);
        }
        if (!aggregationNameAttribute.isNominal()) {
            throw new UserError(this, "toolkit.1", mapAggregationName, OPERATOR_NAME, PARAMETER_AGGREGATION_DEFINITION);
        }

        // Any exception raised while reading a row or building its configuration becomes a single
        // parsing error that does not name the row; the column checks above keep their own
        // specific messages.
        try {
            for (Example example : paramSet) {
                String aggregationName = example.getValueAsString(aggregationNameAttribute);
                // The double values are cast to int, so a fractional bound such as 2.7 becomes 2
                // and -2.7 becomes -2.
                int lowerBound = (int) example.getValue(lowerBoundAttribute);
                int upperBound = (int) example.getValue(upperBoundAttribute);
                String sourceAttributeName = example.getValueAsString(aggregationAttributeNameAttribute);
                // As with the parameter list, an unknown name leaves a null attribute here, and
                // validation after the merge reports it.
                Attribute sourceAttribute = controllerParameters.exampleSet.getAttributes().get(sourceAttributeName);

                AbstractAggregationConfiguration metaData = Aggregations.getMetaData(aggregationName);
                metaData.init(sourceAttribute, sourceAttributeName, lowerBound, upperBound, controllerParameters.ignoreMissings);
                metaData.setTargetAttributeName(TargetAttributeName.getDefaultTargetAttributeName(aggregationName, sourceAttributeName, lowerBound, upperBound,
                        controllerParameters.includeUpperBorder, chronoUnit));
                res.add(metaData);
            }
        } catch (Exception e) {
            throw new UserError(this, "toolkit.parsing_example_set");
        }

        return res;
    }

    /**
     * Throws on the first failing check; the null-attribute test has to come before the numerical
     * and nominal tests, which call methods on the attribute.
     */
    private void validateAggregationMetaData(AbstractAggregationConfiguration metaData) throws UserError {
        if (!Aggregations.isAvailable(metaData.getAggregationName()))
            throw new UserError(this, "toolkit.aggregation_not_found", metaData.getAggregationName());
        if (metaData.getSourceAttributeName().equals("")) {
            throw new UserError(this, "toolkit.attribute_empty", PARAMETER_AGGREGATIONS_ATTRIBUTE);
        }
        if (metaData.getSourceAttribute() == null)
            throw new UserError(this, "toolkit.attribute_not_found", metaData.getSourceAttributeName());
        // Whether an aggregation accepts a source type is decided by Aggregations per aggregation
        // name, separately for numerical and nominal sources.
        if (metaData.getSourceAttribute().isNumerical() && !Aggregations.aggregationSupportsNumericalValues(metaData.getAggregationName())) {
            throw new UserError(this, "toolkit.1", metaData.getSourceAttributeName(), OPERATOR_NAME, "aggregation source attribute");
        }
        if (metaData.getSourceAttribute().isNominal() && !Aggregations.aggregationSupportsNominalValues(metaData.getAggregationName())) {
            throw new UserError(this, "toolkit.2", metaData.getSourceAttributeName(), OPERATOR_NAME, "aggregation source attribute");
        }
        // The window needs its start strictly below its end: bounds -5 and 0 pass, while 3 and 3
        // or 4 and 2 fail.
        if (metaData.lowerBound >= metaData.upperBound)
            throw new UserError(this, "toolkit.wrong_window_specified", metaData.getAggregationName(), metaData.getSourceAttributeName(), metaData.lowerBound,
                    metaData.upperBound);
    }

    /**
     * Drops configurations whose target name repeats, computes the first timestamp from the start
     * mode, and creates the controller that produces the results.
     */
    private AbstractAggregationController getAggregationController(List<AbstractAggregationConfiguration> aggregationMetaDatas,
            AggregationControllerParameters controllerParameters, Attribute timestampAttribute, ChronoUnit chronoUnit, ZoneId zoneId) throws UserError {
        // remove duplicate aggregations containers
        List<AbstractAggregationConfiguration> toDelete = new ArrayList<>();
        // For each configuration not yet queued, every entry with the same target name is counted.
        // The first match is the configuration itself, since any earlier entry with that name
        // would already have queued it, and every later match is queued. With target names X, Y, X
        // the third entry is queued, and the outer loop skips it when it gets there.
        for (AbstractAggregationConfiguration container : aggregationMetaDatas) {
            if (toDelete.contains(container))
                continue;
            int compareCount = 0;
            for (AbstractAggregationConfiguration containerToCompare : aggregationMetaDatas) {
                if (container.getTargetAttributeName().equals(containerToCompare.getTargetAttributeName())) {
                    compareCount++;
                    if (compareCount > 1)
                        toDelete.add(containerToCompare);
                }
            }
        }
        // Each queued entry is removed at the last index where the list holds an equal element.
        for (AbstractAggregationConfiguration container : toDelete) {
            aggregationMetaDatas.remove(aggregationMetaDatas.lastIndexOf(container));
        }
        if (aggregationMetaDatas.size() == 0) {
            throw new UserError(this, "toolkit.no_aggregations_specified_after_filtering");
        }
        // determine first timestamp from that we aggregate
        double firstTimestamp = controllerParameters.exampleSet.getExample(0).getValue(timestampAttribute);
        String startTimeMode = getParameterAsString(PARAMETER_START_TIME_MODE);
        if (startTimeModes[1].equals(startTimeMode)) {
            // The raster width is the step size in milliseconds of the chosen unit; a step of 2
            // with hours gives 7,200,000. The step parameter's minimum of 1 keeps the width
            // positive for the modulo below.
            long milliRaster = Duration.of(getParameterAsInt(PARAMETER_WINDOW_STEP_SIZE), chronoUnit).toMillis();
            // Moves the start up onto the raster: with a width of 1000 and a first timestamp of
            // 10500, the start becomes 10500 + 1000 - 500 = 11000.
            firstTimestamp = firstTimestamp + milliRaster - (firstTimestamp % milliRaster);
        }

        // The controller receives the deduplicated configurations and the chosen start; the
        // stepping and filling of windows happen inside it.
        return new TimeWindowAggregationController(controllerParameters, timestampAttribute, firstTimestamp, chronoUnit, zoneId, aggregationMetaDatas);
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }

    /**
     * Declares the parameters: the aggregation list with its four-field tuples, the generic timing
     * options, and four definition-column parameters that depend on the definition port being
     * connected.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        // Starts from the base class list so inherited parameters stay ahead of this operator's
        // own.
        List<ParameterType> types = super.getParameterTypes();

        // aggregations
        types.add(new ParameterTypeEnumeration(PARAMETER_AGGREGATION_LIST,
                "Aggregations to calculate on the provided exampleSet. This can be left empty if aggregations are supplied via the parameter input port. Parameters are from left to right: <ul><li>Attribute to calculate the aggregation on</li><li>relative start of the aggregation window</li><li>relative end of the aggregation window</li><li>Aggregation to calculate</li></ul>",
                new ParameterTypeTupel(PARAMETER_AGGREGATIONS_TUPEL, "configuration for the aggregation", new ParameterType[] {
                        new ParameterTypeAttribute(PARAMETER_AGGREGATIONS_ATTRIBUTE, "The attribute on which to calculate.", exampleSetInputPort, false),
                        new ParameterTypeInt(PARAMETER_AGGREGATION_RELATIVE_START,
                                "The relative start of the aggregation window. Needs to be less than the end and is relative to the current position in the data set that is shifted during processing.",
                                Integer.MIN_VALUE, Integer.MAX_VALUE, false),
                        new ParameterTypeInt(PARAMETER_AGGREGATION_RELATIVE_END,
                                "The relative end of the aggregation window. Needs to be greater than the start and is relative to the current position in the data set that is shifted during processing.",
                                Integer.MIN_VALUE, Integer.MAX_VALUE, false),
                        new ParameterTypeCategory(PARAMETER_AGGREGATION, "The aggregation to calculate.",
                                Aggregations.getAvailableAggregations(), 0) }),
                false));

        // generic
        types.add(new ParameterTypeAttribute(PARAMETER_TIMESTAMP, "The attribute which will be used as the timestamp.", exampleSetInputPort, false,
                new int[] { Ontology.DATE_TIME, Ontology.INTEGER }));
        // Minimum and default are both 1, and the lower bound also keeps the raster width in
        // getAggregationController above zero.
        types.add(new ParameterTypeInt(PARAMETER_WINDOW_STEP_SIZE,
                "The step size of the window and hence the step size with which an aggregation result is generated. E.g.: A step size of 2, then every 2 ''time_units'' an aggregation is calculated, starting with the first timevalue in the provided example set.",
                1, Integer.MAX_VALUE, 1, false));
        types.add(TimeTools.getOnlyUnitParameterType(PARAMETER_TIME_UNIT, "Select a time unit for the relative start and end points of the aggregation windows.", false));

        // Default index 0 starts at the first example's timestamp without rastering.
        types.add(new ParameterTypeCategory(PARAMETER_START_TIME_MODE, "How to determine first time for that a result is generated.", startTimeModes, 0, false));

        types.add(new ParameterTypeBoolean(PARAMETER_IGNORE_MISSINGS,
                "If set to true, a missing value will be ignored in the resulting aggregated value.", true, false));
        // Default index 0 is start inclusive, end exclusive, so includeUpperBorder stays false
        // unless this is changed.
        types.add(new ParameterTypeCategory(PARAMETER_WINDOW_BOUNDARY_HANDLING, "Select how the boundaries of windows should be handled.", boundaryHandling, 0,
                false));

        // parameter input port
        PortProvider configProvider = new PortProvider() {

            // Supplies the definition port to the PortConnectedCondition registered on each
            // definition-column parameter below.
            @Override
            public Port getPort() {
                return definitionInputPort;
            }
        };
        ParameterType type;
        // Each definition-column parameter is optional, defaults to its constant column name and
        // depends on the connected definition port; at runtime an empty value also falls back to
        // that constant.
        type = new ParameterTypeAttribute(PARAMETER_ATTRIBUTE_DEFINITION,
                "The attribute in the <em>Parameter ExampleSet</em> which holds the name for the <em>attribute</em> to aggregate. If left blank, this defaults to ''"
                        + PARAMETER_INPUT_PORT_DEFAULT_ATTRIBUTE_NAME + "''.",
                definitionInputPort, true);
        type.setDefaultValue(PARAMETER_INPUT_PORT_DEFAULT_ATTRIBUTE_NAME);
        type.registerDependencyCondition(new PortConnectedCondition(this, configProvider, false, true));
        types.add(type);

        type = new ParameterTypeAttribute(PARAMETER_RELATIVE_START_DEFINITION,
                "The attribute in the <em>Parameter ExampleSet</em> which holds the value for the <em>relative start</em>. If left blank, this defaults to ''LowerBound''.",
                definitionInputPort, true);
        type.setDefaultValue(PARAMETER_INPUT_PORT_DEFAULT_REALATIVE_START_NAME);
        type.registerDependencyCondition(new PortConnectedCondition(this, configProvider, false, true));
        types.add(type);

        type = new ParameterTypeAttribute(PARAMETER_RELATIVE_END_DEFINITION,
                "The attribute in the <em>Parameter ExampleSet</em> which holds the value for the <em>relative end</em>. If left blank, this defaults to ''UpperBound''.",
                definitionInputPort, true);
        type.setDefaultValue(PARAMETER_INPUT_PORT_DEFAULT_RELATIVE_END_NAME);
        type.registerDependencyCondition(new PortConnectedCondition(this, configProvider, false, true));
        types.add(type);

        type = new ParameterTypeAttribute(PARAMETER_AGGREGATION_DEFINITION,
                "The attribute in the <em>Parameter ExampleSet</em> which holds the name for the <em>aggregation</em> to calculate. If left blank, this defaults to ''"
                        + PARAMETER_INPUT_PORT_DEFAULT_AGGREGATION_NAME + "''.",
                definitionInputPort, true);
        type.setDefaultValue(PARAMETER_INPUT_PORT_DEFAULT_AGGREGATION_NAME);
        type.registerDependencyCondition(new PortConnectedCondition(this, configProvider, false, true));
        types.add(type);

        // Zone parameter that DateTools.evaluateZoneParameter reads in doWork.
        types.add(DateTools.getZoneParameter());

        return types;
    }

    /**
     * Design-time counterpart of doWork. It checks the same parameters against input metadata,
     * registers setup errors, and extends the given metadata with the timestamp and one predicted
     * attribute per list tuple. On the first fatal problem it returns the metadata as extended up
     * to that point.
     */
    private ExampleSetMetaData checkMetadata(ExampleSetMetaData unmodifiedMetaData) {
        ExampleSetMetaData set = null;
        try {
            // Input metadata of another class cannot be checked, so the metadata is returned
            // without any error.
            set = exampleSetInputPort.getMetaData(ExampleSetMetaData.class);
        } catch (IncompatibleMDClassException e1) {
            // there is no way to check these parameters
            return unmodifiedMetaData;
        }
        if (set == null) {
            // We have no exampleSetMetaData, at most a MetaDataInfo.UNKNOWN and consequently no way
            // to check the parameters
            addError(new MetaDataUnderspecifiedError(exampleSetInputPort));
            return unmodifiedMetaData;
        }
        // Stays null when the definition port has no example set metadata; it is only used to
        // decide whether an empty aggregation list is acceptable.
        ExampleSetMetaData paramSet = null;
        try {
            paramSet = definitionInputPort.getMetaData(ExampleSetMetaData.class);
        } catch (IncompatibleMDClassException e) {
            // do not check if this is not an exampleset
            // that will not happen since there is a stronger precondition, but nevertheless best
            // practice
        }

        try {
            String timestampAttributeName = getParameter(PARAMETER_TIMESTAMP);
            if (set.getAttributeByName(timestampAttributeName) == null) {
                addError(new SimpleProcessSetupError(Severity.ERROR, getPortOwner(), "toolkit.parameter.underspecified", new Object[] { PARAMETER_TIMESTAMP }));
                return unmodifiedMetaData;
            }
            // The timestamp is declared as date-time in the output metadata even when the input
            // attribute is an integer.
            unmodifiedMetaData.addAttribute(new AttributeMetaData(timestampAttributeName, Ontology.DATE_TIME));
        } catch (UndefinedParameterError e) {
            addError(new SimpleProcessSetupError(Severity.ERROR, getPortOwner(), "toolkit.parameter.underspecified", new Object[] { PARAMETER_TIMESTAMP }));
            return unmodifiedMetaData;
        }

        ChronoUnit chronoUnit = null;
        String aggregationTupels[] = null;
        try {
            // A failure here is reported as an underspecified time unit, since the predicted
            // target names depend on the unit.
            chronoUnit = TimeTools.evaluateTimeUnitFromParameter(PARAMETER_TIME_UNIT, this);
        } catch (UserError e1) {
            addError(new SimpleProcessSetupError(Severity.ERROR, getPortOwner(), "toolkit.parameter.underspecified", new Object[] { PARAMETER_TIME_UNIT }));
            return unmodifiedMetaData;
        }

        try {
            // An undefined list leaves aggregationTupels null, which later counts as aggregations
            // coming only from the definition port.
            String enumeration = getParameterAsString(PARAMETER_AGGREGATION_LIST);
            aggregationTupels = ParameterTypeEnumeration.transformString2Enumeration(enumeration);
        } catch (UndefinedParameterError e) {
            // nothing to do here
        }
        // Without list entries, missing definition metadata is fatal, while a definition set known
        // to have no rows only adds an error and checking continues.
        if (aggregationTupels == null || aggregationTupels.length == 0) {
            if (paramSet == null) {
                addError(new SimpleProcessSetupError(Severity.ERROR, getPortOwner(), "toolkit.parameter.underspecified",
                        new Object[] { PARAMETER_AGGREGATION_LIST }));
                return unmodifiedMetaData;
            } else if (paramSet.getNumberOfExamples().isAtMost(0) == MetaDataInfo.YES) {
                addError(new SimpleProcessSetupError(Severity.ERROR, getPortOwner(), "toolkit.aggregate.windowset.empty", new Object[0]));
            }
        }

        boolean includeUpperBorder;
        try {
            includeUpperBorder = getParameterAsString(PARAMETER_WINDOW_BOUNDARY_HANDLING).equals(boundaryHandling[1]);
        } catch (UndefinedParameterError e) {
            addError(new SimpleProcessSetupError(Severity.ERROR, getPortOwner(), "toolkit.parameter.underspecified",
                    new Object[] { PARAMETER_WINDOW_BOUNDARY_HANDLING }));
            return unmodifiedMetaData;
        }

        // aggregations only come from the definition port, nothing more to check here
        if (aggregationTupels == null) {
            return unmodifiedMetaData;
        }

        // Tuples are checked in the runtime field order, and the first tuple whose type or bound
        // check fails ends the method with its error.
        for (String tupel : aggregationTupels) {
            // attribute, relative start, relative end, aggregation
            String[] aggregation = ParameterTypeTupel.transformString2Tupel(tupel);

            // check if parameter is given and compatible to the input
            String sourceAttributeName = aggregation[0];
            String aggregationName = aggregation[3];
            try {
                // A name absent from the metadata gives null here; the exception that follows is
                // caught below and reported as an underspecified attribute parameter.
                AttributeMetaData sourceAttribute = set.getAttributeByName(sourceAttributeName);
                if (sourceAttribute.isNumerical() && !Aggregations.aggregationSupportsNumericalValues(aggregationName)) {
                    addError(new SimpleMetaDataError(Severity.ERROR, exampleSetInputPort, "exampleset.parameters.attribute_not_numerical",
                            new Object[] { sourceAttribute.getName() }));
                    return unmodifiedMetaData;
                } else if (sourceAttribute.isNominal() && !Aggregations.aggregationSupportsNominalValues(aggregationName)) {
                    addError(new SimpleMetaDataError(Severity.ERROR, exampleSetInputPort, "exampleset.parameters.attribute_not_nominal",
                            new Object[] { sourceAttribute.getName() }));
                    return unmodifiedMetaData;
                }
            } catch (Exception e) {
                addError(new SimpleProcessSetupError(Severity.ERROR, getPortOwner(), "toolkit.parameter.underspecified",
                        new Object[] { PARAMETER_AGGREGATIONS_ATTRIBUTE }));
                return unmodifiedMetaData;
            }
            // check that relative start is given and less than the relative end
            int lowerBound;
            try {
                // A null field or text that is not an integer counts as an underspecified relative
                // start; the end bound is handled the same way below.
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
            // Reversed or equal bounds add an error but do not stop the loop, so the predicted
            // attribute is still added.
            if (lowerBound >= upperBound) {
                addError(new SimpleProcessSetupError(Severity.ERROR, getPortOwner(), "toolkit.window.boundaries",
                        new Object[] { sourceAttributeName, aggregationName }));
            }

            // add attribute to meta data
            String defaultTargetAttributeName = TargetAttributeName.getDefaultTargetAttributeName(aggregationName, sourceAttributeName, lowerBound, upperBound,
                    includeUpperBorder, chronoUnit);
            // Every predicted target attribute is declared numerical, whatever the aggregation.
            AttributeMetaData metaData = new AttributeMetaData(defaultTargetAttributeName, Ontology.NUMERICAL);

            unmodifiedMetaData.addAttribute(metaData);
        }

        // Holds the timestamp plus one attribute for each tuple that did not end the method early.
        return unmodifiedMetaData;
    }

}
