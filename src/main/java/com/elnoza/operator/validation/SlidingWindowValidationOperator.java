/*
 * Splits an example set into successive train and test windows, measured either in rows or in
 * time, runs the inner training and testing on each window, and delivers the collected results
 * plus a per-window report on a "reporting" port. doWork reads the parameters, optionally sorts by
 * a timestamp attribute, builds a WindowIterator and a validator function that decides per window
 * whether to run or skip it, then creates the matching logger. Windows are processed sequentially
 * or as parallel operator tasks, and both paths hand their result list to processResults before
 * the report is delivered. The constructor's metadata rule predicts the report columns using the
 * same row-or-time choice. When the model or result outputs are connected, one extra training run
 * on the whole set is appended after the window results.
 */
package com.elnoza.operator.validation;

import com.elnoza.data.exampleset.SortedExampleSet;
import com.elnoza.license.ProductInformation;
import com.elnoza.operator.validation.window.AbstractValidationLogger;
import com.elnoza.operator.validation.window.ExampleWindowIterator;
import com.elnoza.operator.validation.window.ExampleWindowsValidationLogger;
import com.elnoza.operator.validation.window.TimeWindowIterator;
import com.elnoza.operator.validation.window.TimeWindowsValidationLogger;
import com.elnoza.operator.validation.window.WindowIterator;
import com.elnoza.operator.validation.window.validation.WindowValidationResult;
import com.elnoza.parameters.ParameterTools;
import com.elnoza.tools.DateTools;
import com.elnoza.tools.TimeTools;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.set.SplittedExampleSet;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessSetupError;
import com.rapidminer.operator.SimpleProcessSetupError;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeAttribute;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeDate;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.parameter.conditions.BooleanParameterCondition;
import com.rapidminer.parameter.conditions.EqualTypeCondition;
import com.rapidminer.parameter.conditions.OrParameterCondition;
import com.rapidminer.parameter.conditions.ParameterCondition;
import com.rapidminer.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;
import com.rapidminer.tools.Ontology;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Function;

/**
 * The sliding window approach splits an example set into multiple train- and test-windows and
 * applies the subexperiment to all these splits. This can be used to monitor the performance of a
 * model on a rolling and time dependent basis. You can specify the size of both windows by the
 * amount of rows or time. In addition, you can set the step size which is performed after each
 * iteration. The train window will always be on the left hand side and in front of its test window.
 * You can add a so called test horizon which will separate the two windows. You can set the start
 * of the first window, so that the windows do not have to begin at the start of the example set.
 * <p>
 * In addition, windows can be skipped based on the actual number of available rows in them. For
 * this, see the advanced parameters.
 */
public class SlidingWindowValidationOperator extends ValidationOperator {


    /**
     * Index 0 of PARAMETER_SIZE_CATEGORIES ("examples"); any other value of the size type, in
     * practice 1 ("time"), selects time-based windows.
     */
    private static final int ROW_BASED_MODE = 0;

    /** The parameter name for &quot;Log results of training and testing while executing .&quot; */
    public static String PARAMETER_ENABLE_LOG = "enable_log";
    /** The parameter name for the type of size specification */
    public static String PARAMETER_SIZE_TYPE = "size_type";
    /** The possible Size specifications */
    public static String[] PARAMETER_SIZE_CATEGORIES = new String[] {"examples", "time"};

    /**
     * Row-based parameters, shown only when the size type is index 0. The start parameter is
     * 1-based; doWork subtracts one to get a row index.
     */
    public static String PARAMETER_SLIDE_FROM_ABSOLUTE = "slide_window_start_from_";
    public static String PARAMETER_TRAIN_WINDOW_WIDTH_ABSOLUTE = "train_window_width_examples";
    public static String PARAMETER_TEST_WINDOW_HORIZON_ABSOLUTE = "test_window_horizon_examples";
    public static String PARAMETER_TEST_WINDOW_WIDTH_ABSOLUTE = "test_window_width_examples";
    public static String PARAMETER_STEP_SIZE_ABSOLUTE = "step_size_examples";

    /**
     * Time-based counterparts, shown only when the size type is index 1; widths, horizon and step
     * are read as TemporalAmount values.
     */
    public static String PARAMETER_SLIDE_FROM_TIME = "slide_window_start_from_time";
    public static String PARAMETER_TRAIN_WINDOW_WIDTH_TIME = "train_window_width_time";
    public static String PARAMETER_TEST_WINDOW_HORIZON_TIME = "test_window_horizon_time";
    public static String PARAMETER_TEST_WINDOW_WIDTH_TIME = "test_window_width_time";
    public static String PARAMETER_STEP_SIZE_TIME = "step_size_time";

    /**
     * The timestamp is needed for time windows and for sorting; in row mode without sorting it is
     * not read at all.
     */
    public static String PARAMETER_TIMESTAMP_ATTRIBUTE = "timestamp_attribute";
    public static String PARAMETER_SORT = "sort_input_example_set";

    /**
     * Passed unchanged to both window iterators, which decide how the train window grows.
     */
    public static String PARAMETER_CUMULATIVE_TRAINING = "cumulative_training";
    /**
     * The row-based validator in doWork checks only the test count, so this minimum is applied in
     * time mode only, which is also the only mode where its parameter is shown.
     */
    public static String PARAMETER_MINIMUM_EXAMPLES_TRAIN = "min_examples_train";
    public static String PARAMETER_MINIMUM_EXAMPLES_TEST = "min_examples_test";
    /**
     * Both minimum-duration parameters are only passed to the time-based iterator.
     */
    public static String PARAMETER_ENABLE_MINIMUM_DURATION_TEST = "enable_min_duration_test";
    public static String PARAMETER_MINUMIM_DURATION_TEST = "min_duration_test";

    /**
     * Extra output port carrying the window report; its metadata comes from the rule registered in
     * the constructor.
     */
    private final OutputPort reportingOutput = getOutputPorts().createPort("reporting");

    public SlidingWindowValidationOperator(OperatorDescription description) {
        super(description);

        // set generate new example set meta data rule
        getTransformer().addRule(new GenerateNewExampleSetMDRule(reportingOutput) {

            // Builds the report metadata without running anything: a logger for zero windows is
            // created only to read its default reporting attributes.
            @Override
            public MetaData modifyMetaData(ExampleSetMetaData unmodifiedMetaData) {
                int sizeFormatType;
                try {
                    // If the size type cannot be read, a setup error is registered and the input
                    // metadata is passed through unchanged, so later operators still get metadata.
                    sizeFormatType = getParameterAsInt(PARAMETER_SIZE_TYPE);
                } catch (UndefinedParameterError e) {
                    addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "toolkit.parameter.underspecified",
                            new Object[] { PARAMETER_SIZE_TYPE }));
                    return unmodifiedMetaData;
                }
                AbstractValidationLogger logger;
                // Same test as doWork uses, so the predicted columns come from the same logger
                // class that will produce the real report.
                if (sizeFormatType == ROW_BASED_MODE) {
                    logger = new ExampleWindowsValidationLogger(0);
                } else {
                    logger = new TimeWindowsValidationLogger(0);
                }

                // Each entry of the default reporting attribute map becomes one AttributeMetaData
                // built from its key and value.
                List<AttributeMetaData> attributes = new ArrayList<>(logger.getDefaultReportingAttributes().size());
                logger.getDefaultReportingAttributes().forEach((key, value) -> attributes.add(new AttributeMetaData(key, value)));

                ExampleSetMetaData metaData = new ExampleSetMetaData(attributes);
                // Marks the listed attributes as a superset, so consumers know the delivered
                // report may differ from exactly these columns.
                metaData.attributesAreSuperset();
                return metaData;
            }
        });
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        // Reads the input, prepares the window iterator, validator and logger, runs all windows
        // and delivers results and report.
        ExampleSet set = exampleSetInput.getData(ExampleSet.class);

        // get the arbitrary input objects
        List<IOObject> arbitraryInputObjects = inputExtender.getDataOrNull(IOObject.class);
        // Empty input: only copies of the extra input objects are passed on and the method
        // returns, so processResults is not called and nothing is delivered on the reporting port.
        if (set.size() == 0) {
            inputExtender.deliver(getDataCopy(arbitraryInputObjects));
            return;
        }

        boolean isRowFormat = getParameterAsInt(PARAMETER_SIZE_TYPE) == ROW_BASED_MODE;

        boolean enableLog = getParameterAsBoolean(PARAMETER_ENABLE_LOG);
        boolean cumulativeTraining = getParameterAsBoolean(PARAMETER_CUMULATIVE_TRAINING);
        boolean needsSorting = getParameterAsBoolean(PARAMETER_SORT);

        // Unset minimums fall back to 0, so for any non-negative window size the check passes and
        // no window is skipped on count.
        int minExamplesTrain = isParameterSet(PARAMETER_MINIMUM_EXAMPLES_TRAIN) ? getParameterAsInt(PARAMETER_MINIMUM_EXAMPLES_TRAIN) : 0;
        int minExamplesTest = isParameterSet(PARAMETER_MINIMUM_EXAMPLES_TEST) ? getParameterAsInt(PARAMETER_MINIMUM_EXAMPLES_TEST) : 0;

        Attribute timestampAttribute = null;
        // Time mode needs the timestamp to place windows and sorting needs it as the sort key; the
        // three checks reject an empty name, a name missing from the set, and any type other than
        // date-time or integer.
        if (!isRowFormat || needsSorting) {
            // get timestamp attribute
            String timestampAttributeName = getParameter(PARAMETER_TIMESTAMP_ATTRIBUTE);
            if (timestampAttributeName == null || timestampAttributeName.equals("")) {
                throw new UserError(this, "toolkit.attribute_empty", PARAMETER_TIMESTAMP_ATTRIBUTE);
            }
            timestampAttribute = set.getAttributes().get(timestampAttributeName);
            if (timestampAttribute == null) {
                throw new UserError(this, "toolkit.attribute_not_found", timestampAttributeName);
            }
            if (!timestampAttribute.isDateTime() && timestampAttribute.getValueType() != Ontology.INTEGER) {
                throw new UserError(this, "toolkit.attribute_not_datetime_or_integer", timestampAttributeName, "SlidingWindowValidation", PARAMETER_TIMESTAMP_ATTRIBUTE);
            }
        }

        if (needsSorting) {
            // Sorts rows by increasing timestamp so the iterators see them in time order; with
            // sorting off, the given row order is used as is and `set` keeps the caller's object.
            set = new SortedExampleSet(set, SortedExampleSet.INCREASING, false, timestampAttribute);
        }

        Function<WindowIterator, WindowValidationResult> windowValidator;
        WindowIterator windowIterator;
        if (isRowFormat) {
            // Time units of the parameters are row based here
            int trainWindowWidth = getParameterAsInt(PARAMETER_TRAIN_WINDOW_WIDTH_ABSOLUTE);
            int testWindowWidth = getParameterAsInt(PARAMETER_TEST_WINDOW_WIDTH_ABSOLUTE);
            // Converts the 1-based parameter to a 0-based index, e.g. the default 1 becomes 0, and
            // 11 becomes 10.
            int startFrom = getParameterAsInt(PARAMETER_SLIDE_FROM_ABSOLUTE) - 1;

            // A start index at or past the row count leaves no row for any window.
            if (startFrom >= set.size()) {
                throw new UserError(this, "toolkit.parameter.configuration.start_from_not_in_range");
            }

            // The step parameter is optional with no default; reading it while empty throws
            // UndefinedParameterError, so the step stays at the test width.
            int stepSize = testWindowWidth;
            try {
                stepSize = getParameterAsInt(PARAMETER_STEP_SIZE_ABSOLUTE);
            } catch (UndefinedParameterError e1) {
                // ignore, (user) default is test width
            }
            int testHorizon = getParameterAsInt(PARAMETER_TEST_WINDOW_HORIZON_ABSOLUTE);
            // Rows needed for the first full window: e.g. train 100, test 20, start parameter 1
            // (index 0) and horizon 5 give 125, so a 120-row set raises error "110" carrying 125.
            int minSetSize = trainWindowWidth + testWindowWidth + startFrom + testHorizon;
            if (set.size() < minSetSize) {
                // Window size will not fit into the example set, stop execution
                throw new UserError(this, "110", minSetSize);
            }

            // Window filter. In this case it will check the test size if it meets min examples
            windowValidator = (iterator) -> {
                boolean hasEnoughTestExamples = iterator.getCurrentTestSetSize() >= minExamplesTest;
                return new WindowValidationResult(hasEnoughTestExamples, false, !hasEnoughTestExamples);
            };

            // Create new sliding window iterator
            windowIterator = new ExampleWindowIterator(set, startFrom, stepSize, trainWindowWidth, testWindowWidth, testHorizon, cumulativeTraining,
                    minExamplesTest);
        } else {
            // Gather parameters to define window size and location
            ZoneId zoneId = DateTools.evaluateZoneParameter(this);

            // The three durations are read with no fallback here; the parameter types give widths
            // a minimum of 1 and the horizon a minimum of 0.
            TemporalAmount trainWindowDuration = TimeTools.getParameterAsTemporalAmount(PARAMETER_TRAIN_WINDOW_WIDTH_TIME, this);
            TemporalAmount testWindowDuration = TimeTools.getParameterAsTemporalAmount(PARAMETER_TEST_WINDOW_WIDTH_TIME, this);
            TemporalAmount horizonDuration = TimeTools.getParameterAsTemporalAmount(PARAMETER_TEST_WINDOW_HORIZON_TIME, this);

            // determine step size, which will default to test window with size
            TemporalAmount stepDuration = null;
            // Same fallback as row mode: an unset or undefined step leaves stepDuration null, and
            // it then takes the test window duration.
            if (isParameterSet(PARAMETER_STEP_SIZE_TIME)) {
                try {
                    stepDuration = TimeTools.getParameterAsTemporalAmount(PARAMETER_STEP_SIZE_TIME, this);
                } catch (UndefinedParameterError e) {
                    // ignore, will be filled with test window width later
                }
            }
            if (stepDuration == null) {
                stepDuration = testWindowDuration;
            }

            // The minimum test duration follows the same pattern and also defaults to the test
            // window duration; the enable flag is passed separately, so the iterator decides
            // whether the value is used.
            boolean enableMinDurationTest = getParameterAsBoolean(PARAMETER_ENABLE_MINIMUM_DURATION_TEST);
            TemporalAmount minDurationTest = null;
            if (isParameterSet(PARAMETER_MINUMIM_DURATION_TEST)) {
                try {
                    minDurationTest = TimeTools.getParameterAsTemporalAmount(PARAMETER_MINUMIM_DURATION_TEST, this);
                } catch (UndefinedParameterError e) {
                    // ignore, will be filled with test window width later
                }
            }
            if (minDurationTest == null) {
                minDurationTest = testWindowDuration;
            }

            // Sliding window start from
            ZonedDateTime startTimestamp;
            // An explicit start date is converted into the chosen zone; otherwise the first row's
            // timestamp is used, which after sorting is the earliest one.
            if (isParameterSet(PARAMETER_SLIDE_FROM_TIME)) {
                startTimestamp = ParameterTools.getParameterAsDate(PARAMETER_SLIDE_FROM_TIME, this).toInstant().atZone(zoneId);
            } else {
                // default to first rows timestamp
                double epochMillisecond = set.getExample(0).getValue(timestampAttribute);
                // The attribute value comes as a double and is truncated to whole epoch
                // milliseconds, e.g. 1.5E12 becomes the instant 1500000000000 ms, shown in the
                // chosen zone.
                startTimestamp = ZonedDateTime.ofInstant(Instant.ofEpochMilli((long) epochMillisecond), zoneId);
            }

            // Window filter. In this case it will check if train and test size meet their min examples
            windowValidator = (iterator) -> {
                boolean hasEnoughTrainExamples = iterator.getCurrentTrainSetSize() >= minExamplesTrain;
                boolean hasEnoughTestExamples = iterator.getCurrentTestSetSize() >= minExamplesTest;
                boolean hasEnoughExamples = hasEnoughTrainExamples && hasEnoughTestExamples;
                return new WindowValidationResult(hasEnoughExamples, !hasEnoughTrainExamples, !hasEnoughTestExamples);
            };

            // The operator itself is passed in along with the set, start, step, timestamp,
            // durations and minimum settings.
            windowIterator = new TimeWindowIterator(this, set, startTimestamp, stepDuration, timestampAttribute, trainWindowDuration, testWindowDuration,
                    horizonDuration, cumulativeTraining, minExamplesTest, enableMinDurationTest, minDurationTest);
        }

        // create sliding window report
        AbstractValidationLogger validationLogger;
        // The logger is sized with the iterator's window count before iteration starts, so that
        // count must be known up front; its class follows the size type, as in the metadata rule.
        if (isRowFormat) {
            validationLogger = new ExampleWindowsValidationLogger(windowIterator.getNumberOfWindows());
        } else {
            validationLogger = new TimeWindowsValidationLogger(windowIterator.getNumberOfWindows());
        }
        if (enableLog) {
            validationLogger.enableDataTableLogging(this);
        }

        // Check if parallelization is possible
        boolean executeInParallel = checkParallelizability();

        // Perform the sliding window validation
        if (executeInParallel) {
            // Both paths return the test results of valid windows, followed by the whole-set
            // training result when it was requested, and these go to processResults with the
            // possibly sorted set.
            processResults(set, performParallelValidation(set, windowIterator, windowValidator, arbitraryInputObjects, validationLogger));
        } else {
            processResults(set, performSynchronizedValidation(set, windowIterator, windowValidator, arbitraryInputObjects, validationLogger));
        }

        // Delivered last, after every window has been reported or reported as skipped.
        reportingOutput.deliver(validationLogger.getReport());
    }

    /**
     * Walks the windows on this operator, training and testing each valid one in turn and logging
     * every window as run or skipped.
     */
    private List<ValidationResult> performSynchronizedValidation(ExampleSet set, WindowIterator windowIterator,
                                                                 Function<WindowIterator, WindowValidationResult> windowValidator, List<IOObject> arbitraryInputObjects,
                                                                 AbstractValidationLogger windowReport) throws OperatorException {
        int numberOfValidations = windowIterator.getNumberOfWindows();
        // One extra progress step is reserved for the whole-set training that runs below under the
        // same condition.
        if (modelOutput.isConnected() || resultExtender.isConnected(getOutputPorts())) {
            getProgress().setTotal(numberOfValidations + 1);
        } else {
            getProgress().setTotal(numberOfValidations);
        }

        List<ValidationResult> results = new ArrayList<>(numberOfValidations);
        int iteration = 0;
        while (windowIterator.hasNext()) {
            // next() must come first, because the validator and getCurrentInfo read the sizes and
            // info of the current window.
            SplittedExampleSet validationSet = windowIterator.next();

            WindowValidationResult windowValidationResult = windowValidator.apply(windowIterator);

            if (windowValidationResult.isValid) {
                // do single training and testing
                validationSet.selectSingleSubset(WindowIterator.TRAIN_PARTITION);
                // The train partition is selected before its data copy is taken, and the test
                // partition only after training returns, so each call receives the partition
                // selected at that moment of the shared split set.
                ValidationResult trainResults = train((ExampleSet) getDataCopy(validationSet), arbitraryInputObjects);

                validationSet.selectSingleSubset(WindowIterator.TEST_PARTITION);
                ValidationResult testResults = test((ExampleSet) getDataCopy(validationSet), trainResults.model, trainResults.results);

                // Only valid windows add a result, so the list can be shorter than the window
                // count.
                results.add(testResults);

                windowReport.report(windowIterator.getCurrentInfo(), testResults.performance);
            } else {
                // Skipped windows are logged with the flags from the validator and produce no
                // model or performance.
                windowReport.reportSkip(windowIterator.getCurrentInfo(), windowValidationResult.isTrainSkipped, windowValidationResult.isTestSkipped);
            }
            // Progress counts every window, skipped or run.
            getProgress().setCompleted(++iteration);
        }

        // learn on whole dataset if needed
        if (modelOutput.isConnected() || resultExtender.isConnected(getOutputPorts())) {
            ExampleSet trainSet = (ExampleSet) getDataCopy(set);
            results.add(train(trainSet, arbitraryInputObjects));
        }
        getProgress().complete();

        return results;
    }

    /**
     * Prepares one task per valid window, each running on its own operator clone, and executes
     * them together with the optional whole-set training task.
     */
    private List<ValidationResult> performParallelValidation(ExampleSet set, WindowIterator windowIterator,
                                                             Function<WindowIterator, WindowValidationResult> windowValidator, List<IOObject> arbitraryInputObjects,
                                                             AbstractValidationLogger windowReport) throws OperatorException {
        List<Callable<ValidationResult>> tasks = new LinkedList<>();

        int iteration = 0;
        // Prepare tasks
        while (windowIterator.hasNext()) {
            SplittedExampleSet validationSet = windowIterator.next();
            // The info is captured now, since the task may run after the iterator has moved on to
            // later windows.
            final WindowIterator.IterationInfo currentInfo = windowIterator.getCurrentInfo();

            WindowValidationResult windowValidationResult = windowValidator.apply(windowIterator);

            // Skipped windows are reported here while tasks are being prepared, whereas valid
            // windows are reported from inside their task.
            if (windowValidationResult.isValid) {
                // Each task gets its own clone so train and test run on that copy instead of this
                // instance.
                SlidingWindowValidationOperator copy = (SlidingWindowValidationOperator) cloneOperator(getName(), true);
                // Task numbers are the 1-based window position; the final flag is set for the last
                // window, e.g. with 5 windows the window at index 4 gets number 5 and true.
                Callable<ValidationResult> task = ConcurrencyExecutionServiceProvider.INSTANCE.getService().prepareOperatorTask(getProcess(), copy,
                        iteration + 1,
                        iteration + 1 == windowIterator.getNumberOfWindows(), new Callable<ValidationResult>() {

                            @Override
                            public ValidationResult call() throws Exception {
                                validationSet.selectSingleSubset(WindowIterator.TRAIN_PARTITION);
                                ValidationResult trainResults = copy.train((ExampleSet) getDataCopy(validationSet), arbitraryInputObjects);

                                validationSet.selectSingleSubset(WindowIterator.TEST_PARTITION);
                                ValidationResult testResults = copy.test((ExampleSet) getDataCopy(validationSet), trainResults.model, trainResults.results);

                                // The logger is one object shared by all tasks of this run.
                                windowReport.report(currentInfo, testResults.performance);

                                return testResults;
                            }

                        });
                tasks.add(task);
            } else {
                windowReport.reportSkip(currentInfo, windowValidationResult.isTrainSkipped, windowValidationResult.isTestSkipped);
            }
            // Counted for skipped windows too, so task numbers stay equal to window positions.
            iteration++;
        }

        // Add task for training on whole dataset if needed
        if (modelOutput.isConnected() || resultExtender.isConnected(getOutputPorts())) {
            SlidingWindowValidationOperator copy = (SlidingWindowValidationOperator) cloneOperator(getName(), true);
            Callable<ValidationResult> task = ConcurrencyExecutionServiceProvider.INSTANCE.getService().prepareOperatorTask(getProcess(), copy,
                    windowIterator.getNumberOfWindows() + 1, true, new Callable<ValidationResult>() {

                        @Override
                        public ValidationResult call() throws Exception {
                            // The data copy is taken through the outer operator while training
                            // runs on the clone.
                            ExampleSet trainSet = (ExampleSet) SlidingWindowValidationOperator.this.getDataCopy(set);
                            return copy.train(trainSet, arbitraryInputObjects);
                        }

                    });
            tasks.add(task);
        }

        // Runs the prepared tasks and returns their results; with every window skipped and no
        // whole-set training the task list is empty.
        return ConcurrencyExecutionServiceProvider.INSTANCE.getService().executeOperatorTasks(this, tasks);
    }

    /**
     * Builds this operator's parameters, appends the superclass parameters, and moves the first
     * superclass parameter to the very front.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new LinkedList<>();

        types.add(
                new ParameterTypeBoolean(PARAMETER_ENABLE_LOG, "Log results of training and testing while executing.", true, false));
        types.add(new ParameterTypeBoolean(PARAMETER_SORT, "Set if the input example set should be sorted. If you are not absolutely sure that your data is in right order, you should let this enabled.",
                true, false));

        ParameterType type;

        // Offers only date-time and integer attributes and is shown when the size type is time
        // (index 1) or sorting is enabled.
        type = new ParameterTypeAttribute(PARAMETER_TIMESTAMP_ATTRIBUTE,
                "The timestamp attribute that is used to filter the given example set according to the windows.", exampleSetInput,
                new int[] { Ontology.DATE_TIME, Ontology.INTEGER });
        type.setOptional(true);
        type.registerDependencyCondition(new OrParameterCondition(this, true,
                new ParameterCondition[] {
                        new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, new int[] { 1 }),
                        new BooleanParameterCondition(this, PARAMETER_SORT, true, true) }));
        types.add(type);

        // Default 0 selects "examples", i.e. row-based windows.
        type = new ParameterTypeCategory(PARAMETER_SIZE_TYPE, "Defines the format in which all sizes are given.", PARAMETER_SIZE_CATEGORIES, 0);
        type.setExpert(false);
        types.add(type);
        // 1-based start row with a minimum of 1; doWork turns it into a 0-based index.
        type = new ParameterTypeInt(PARAMETER_SLIDE_FROM_ABSOLUTE, "Start index for the first window.", 1, Integer.MAX_VALUE, 1, false);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, new int[] { 0 }));
        types.add(type);
        type = new ParameterTypeInt(PARAMETER_TRAIN_WINDOW_WIDTH_ABSOLUTE, "Size of the train window.", 1, Integer.MAX_VALUE, 1, false);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, new int[] { 0 }));
        types.add(type);
        type = new ParameterTypeInt(PARAMETER_TEST_WINDOW_HORIZON_ABSOLUTE,
                "Horizon between the last training-example and the first test-example.", 0, Integer.MAX_VALUE, 0, false);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, new int[] { 0 }));
        types.add(type);
        type = new ParameterTypeInt(PARAMETER_TEST_WINDOW_WIDTH_ABSOLUTE, "Size of the test window.", 1, Integer.MAX_VALUE, 1, false);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, new int[] { 0 }));
        types.add(type);
        // Optional with no default, so an empty value makes doWork fall back to the test window
        // width.
        type = new ParameterTypeInt(PARAMETER_STEP_SIZE_ABSOLUTE,
                "Step size for the windows. If empty defaults to the test window width.",
                1, Integer.MAX_VALUE, true);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, false, new int[] { 0 }));
        type.setExpert(false);
        types.add(type);

        // Optional; when empty, doWork starts at the first row's timestamp.
        type = new ParameterTypeDate(PARAMETER_SLIDE_FROM_TIME,
                "Limits the possible starts of the time window. The window won't begin before this time, regardless from where it's start point is derived.",
                true, false);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, false, new int[] { 1 }));
        types.add(type);
        type = TimeTools.getDurationParameterTypeTupel(PARAMETER_TRAIN_WINDOW_WIDTH_TIME, "Size of the train window.", 1, false, 1, Integer.MAX_VALUE);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, new int[] { 1 }));
        types.add(type);
        type = TimeTools.getDurationParameterTypeTupel(PARAMETER_TEST_WINDOW_HORIZON_TIME,
                "Horizon between the last training-example and the first test-example.", 0, false, 0, Integer.MAX_VALUE);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, new int[] { 1 }));
        types.add(type);
        type = TimeTools.getDurationParameterTypeTupel(PARAMETER_TEST_WINDOW_WIDTH_TIME, "Size of the test window.", 1, false, 1, Integer.MAX_VALUE);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, new int[] { 1 }));
        types.add(type);
        type = TimeTools.getDurationParameterTypeTupel(PARAMETER_STEP_SIZE_TIME, "Step size of both windows. If empty defaults to test window size.",
                true, false, 1, Integer.MAX_VALUE);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, false, new int[] { 1 }));
        types.add(type);
        // The time zone is only used for time-based windows.
        type = DateTools.getZoneParameter();
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, new int[] { 1 }));
        types.add(type);

        // Shown only in time mode, the only mode whose validator reads the train minimum.
        type = new ParameterTypeInt(PARAMETER_MINIMUM_EXAMPLES_TRAIN, "Minimum number of Examples to train a model.", 0, Integer.MAX_VALUE, 0);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, false, new int[] { 1 }));
        type.setExpert(false);
        types.add(type);
        // Read in both modes, since both validators check the test size.
        type = new ParameterTypeInt(PARAMETER_MINIMUM_EXAMPLES_TEST, "Minimum number of Examples to test a trained model.", 0, Integer.MAX_VALUE, 0);
        type.setExpert(false);
        types.add(type);

        // Expert option for time mode only; the minimum duration below depends on it.
        type = new ParameterTypeBoolean(PARAMETER_ENABLE_MINIMUM_DURATION_TEST,
                "Enable a restriction on the minimum amount of time covered to test a trained model. "
                        + "This will only be effective at the end of the dataset. "
                        + "Everything else is considered a contionus timeline, hence this condition only takes effect at the end of the dataset.",
                false, true);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, false, new int[] { 1 }));
        types.add(type);
        // Shown only when the duration check is enabled and the size type is time; an empty value
        // falls back to the test window width in doWork.
        type = TimeTools.getDurationParameterTypeTupel(PARAMETER_MINUMIM_DURATION_TEST, "Specifies the minimum amount of time between the "
                + "defined start and the last available timestamp of the window. If empty defaults to test window width.", true, true, 1, Integer.MAX_VALUE);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_MINIMUM_DURATION_TEST, false, true));
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, false, new int[] { 1 }));
        types.add(type);

        type = new ParameterTypeBoolean(PARAMETER_CUMULATIVE_TRAINING, "Defines if every new training window "
                + "gets added to the old ones or replaces them.", false);
        type.setExpert(false);
        types.add(type);

        List<ParameterType> superTypes = super.getParameterTypes();
        types.addAll(superTypes);
        // move the first parameter of the super class to the start
        type = superTypes.get(0);
        if (types.remove(type)) {
            types.add(0, type);
        }

        return types;
    }

    /**
     * Returns the product information constant of the extension.
     */
    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }

}
