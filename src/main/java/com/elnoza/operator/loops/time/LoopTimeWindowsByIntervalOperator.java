/*
 * Runs an inner subprocess once per time window and hands it the rows of an example set whose
 * interval, given by a start and an end date attribute, overlaps that window. Window starts come
 * either from a date attribute of an optional time set or from a fixed step between two dates, and
 * each window spans a configured width in a ChronoUnit. doWork orders the rows by interval end,
 * builds a second ordering by interval start, and then advances four forward-only pointers per
 * window to count down a per-row byte whose two low bits decide membership. It can also add a
 * relative overlap attribute and set window start and end macros before each run. performBatch
 * delivers one batch, executes the subprocess and feeds loop data back for the next window.
 */
package com.elnoza.operator.loops.time;

import com.elnoza.data.exampleset.SortedExampleSet;
import com.elnoza.license.ProductInformation;
import com.elnoza.operator.loops.ParallelLoopingOperatorChain;
import com.elnoza.operator.loops.control.BreakIterationException;
import com.elnoza.operator.loops.control.SkipIterationException;
import com.elnoza.parameters.ParameterTools;
import com.elnoza.process.ports.metadata.AttributeParameterPrecondition;
import com.elnoza.tools.DateTools;
import com.elnoza.tools.ExampleSetMaterializer;
import com.elnoza.tools.ExampleSetModifier;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.Attributes;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.set.Partition;
import com.rapidminer.example.set.SplittedExampleSet;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.Port;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetPrecondition;
import com.rapidminer.operator.ports.metadata.PassThroughRule;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeAttribute;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeDate;
import com.rapidminer.parameter.ParameterTypeDateFormat;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.ParameterTypeTupel;
import com.rapidminer.parameter.PortProvider;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.parameter.conditions.BooleanParameterCondition;
import com.rapidminer.parameter.conditions.PortConnectedCondition;
import com.rapidminer.tools.Ontology;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Single-subprocess loop chain; inputExtender, loopExtender and outputExtender are inherited and
 * carry the extra inputs, the loop feedback and the collected results.
 */
public class LoopTimeWindowsByIntervalOperator extends ParallelLoopingOperatorChain {

    /**
     * Both bounds are read as dates and moved into the zone from the zone parameter; they limit
     * starts taken from the time set as well as the stepped starts.
     */
    public static final String PARAMETER_SLIDE_FROM = "slide_window_start_from";
    public static final String PARAMETER_SLIDE_UNTIL = "slide_window_start_until";
    /**
     * Integer and ChronoUnit name tupel, read only in the branch where the time set port is not
     * connected.
     */
    public static final String PARAMETER_EVERY = "window_start_every";
    public static final String PARAMETER_WINDOW_START_ATTRIBUTE = "window_start_attribute";
    public static final String PARAMETER_INTERVAL_START_ATTRIBUTE = "interval_start_attribute";
    public static final String PARAMETER_INTERVAL_END_ATTRIBUTE = "interval_end_attribute";
    public static final String PARAMETER_TIME_MODE = "mode";

    /**
     * Same tupel form; each window ends at its start plus this amount, e.g. "30" and "MINUTES"
     * make a window starting 12:00 end at 12:30.
     */
    public static final String PARAMETER_WINDOW_WIDTH = "window_width";
    public static final String PARAMETER_DEFINE_WINDOW_MACROS = "define_window_macros";
    public static final String PARAMETER_WINDOW_START_MACRO = "window_start_macro_name";
    public static final String PARAMETER_WINDOW_END_MACRO = "window_end_macro_name";
    public static final String PARAMETER_DATE_FORMAT = "date_format";
    public static final String PARAMETER_CREATE_OVERLAP_ATTRIBUTE = "create_overlap_attribute";
    public static final String PARAMETER_OVERLAP_ATTRIBUTE_NAME = "overlap_attribute_name";

    /**
     * Rows to be windowed; its metadata is passed on to the inner source by the rule added in the
     * constructor.
     */
    private final InputPort exampleSetInputPort = getInputPorts().createPort("example set", new ExampleSetMetaData());
    /**
     * When connected, its date attribute supplies the window starts instead of the fixed step.
     */
    private final InputPort timeSetInputPort = getInputPorts().createPort("time set");

    /**
     * Inner source through which each window's rows reach the subprocess.
     */
    private final OutputPort exampleSetInnerSource = getSubprocess(0).getInnerSources().createPort("window of example set");

    public LoopTimeWindowsByIntervalOperator(OperatorDescription description) {
        super(description, "Window Processing");

        // Placed first among the transformer rules so the example set metadata reaches the inner
        // source before the other rules run.
        getTransformer().addRuleAtBeginning(new PassThroughRule(exampleSetInputPort, exampleSetInnerSource, false));

        // Marked optional because the port may stay unconnected, in which case the stepped starts
        // are used.
        ExampleSetPrecondition examplePrecondition = new ExampleSetPrecondition(timeSetInputPort);
        examplePrecondition.setOptional(true);
        timeSetInputPort.addPrecondition(examplePrecondition);
        // The chosen window start attribute has to be a date_time attribute of the time set.
        timeSetInputPort.addPrecondition(new AttributeParameterPrecondition(timeSetInputPort, this, PARAMETER_WINDOW_START_ATTRIBUTE, Ontology.DATE_TIME));

        // Both interval attributes must be date_time attributes of the windowed example set.
        exampleSetInputPort.addPrecondition(new AttributeParameterPrecondition(exampleSetInputPort, this, PARAMETER_INTERVAL_START_ATTRIBUTE, Ontology.DATE_TIME));
        exampleSetInputPort.addPrecondition(new AttributeParameterPrecondition(exampleSetInputPort, this, PARAMETER_INTERVAL_END_ATTRIBUTE, Ontology.DATE_TIME));
    }

    /**
     * Throws a user error when unlicensed; otherwise it builds the window start sequence,
     * validates every row's interval, and then runs one iteration per window until the starts are
     * exhausted or a break is raised.
     */
    @Override
    public void doWork(boolean isLicensed, boolean isParallizable) throws OperatorException {
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }

        // Macro names and the formatter are resolved only when macros are requested, so an empty
        // name fails before any window is processed.
        boolean extractMacros = getParameterAsBoolean(PARAMETER_DEFINE_WINDOW_MACROS);
        String startMacroName = null, endMacroName = null;
        DateTimeFormatter dateFormat = null;
        if (extractMacros) {
            startMacroName = getParameterAsString(PARAMETER_WINDOW_START_MACRO);
            if (startMacroName == null || startMacroName.isEmpty()) {
                throw new UserError(this, "toolkit.macro_name_empty");
            }
            endMacroName = getParameterAsString(PARAMETER_WINDOW_END_MACRO);
            if (endMacroName == null || endMacroName.isEmpty()) {
                throw new UserError(this, "toolkit.macro_name_empty");
            }

            // Parsed once into a DateTimeFormatter and reused to format every window's start and
            // end.
            dateFormat = DateTimeFormatter.ofPattern(getParameterAsString(PARAMETER_DATE_FORMAT));
        }

        // The zone is applied to the from and until dates and governs plus() on window starts, so
        // calendar units such as DAYS follow that zone's local time.
        ZoneId zoneId = DateTools.evaluateZoneParameter(this);
        Iterator<ZonedDateTime> windowStartIterator = null;
        getParameterAsString(PARAMETER_SLIDE_FROM);


        ZonedDateTime windowStartFrom;
        try {
            windowStartFrom = ParameterTools.getParameterAsDate(PARAMETER_SLIDE_FROM, this).toInstant().atZone(zoneId);
        } catch (NumberFormatException e) {
            throw e;
        }
        getParameterAsString(PARAMETER_SLIDE_UNTIL);
        ZonedDateTime windowStartUntil;
        try {
            windowStartUntil = ParameterTools.getParameterAsDate(PARAMETER_SLIDE_UNTIL, this).toInstant().atZone(zoneId);
        } catch (NumberFormatException e) {
            throw e;
        }

        // A connected time set takes precedence; its attribute values, limited to the from/until
        // range, become the starts; otherwise starts are stepped from the from date.
        if (timeSetInputPort.isConnected()) {
            windowStartIterator =
                    new ExampleSetBasedTimepointIterator(this, timeSetInputPort.getData(ExampleSet.class), getParameterAsString(PARAMETER_WINDOW_START_ATTRIBUTE), windowStartFrom,
                            windowStartUntil);
        } else {
            windowStartIterator = new IntervalbasedTimepointIterator(this, windowStartFrom, windowStartUntil, getParameterAsString(PARAMETER_EVERY));
        }
        // The tupel string splits into a value and a unit name; a missing value raises an
        // undefined parameter error, and a non-numeric one becomes a translatable operator
        // exception.
        String[] windowWidthTupel = ParameterTypeTupel.transformString2Tupel(getParameterAsString(PARAMETER_WINDOW_WIDTH));
        int windowWidthValue;
        ChronoUnit windowWidthUnit;
        try {
            if (windowWidthTupel[0] == null) {
                throw new UndefinedParameterError(PARAMETER_WINDOW_WIDTH, this);
            }
            windowWidthValue = Integer.parseInt(windowWidthTupel[0]);
            // valueOf needs the exact enum name, which is what the unit category built in
            // getParameterTypes offers.
            windowWidthUnit = ChronoUnit.valueOf(windowWidthTupel[1]);
        } catch (NumberFormatException e) {
            // this mimics default parameter behavior, so the message can be translated.
            throw new OperatorException("toolkit.illegal_numeric_parameter_value", e, PARAMETER_WINDOW_WIDTH, windowWidthTupel[0]);
        }


        // Extra inputs are kept once and passed through getDataCopy at every delivery, once per
        // window and once for the loop start.
        List<IOObject> inputData = inputExtender.getDataOrNull(IOObject.class);

        ExampleSet set = exampleSetInputPort.getData(ExampleSet.class);


        boolean createOverlapAttribute = getParameterAsBoolean(PARAMETER_CREATE_OVERLAP_ATTRIBUTE);
        String overlapAttributeName = getParameterAsString(PARAMETER_OVERLAP_ATTRIBUTE_NAME);
        if (createOverlapAttribute) {
            // The overlap attribute is created on a clone of the input set rather than on the set
            // delivered by the port.
            set = (ExampleSet) set.clone();
            ExampleSetModifier.createAttribute(set, overlapAttributeName, Ontology.REAL, false);
        }

        // Looked up on set, which may be the clone, so the lookups match the attributes that later
        // batches carry.
        String intervalStartAttributeName = getParameterAsString(PARAMETER_INTERVAL_START_ATTRIBUTE);
        String intervalEndAttributeName = getParameterAsString(PARAMETER_INTERVAL_END_ATTRIBUTE);
        Attribute intervalStartAttribute, intervalEndAttribute;
        Attributes attributes = set.getAttributes();
        intervalStartAttribute = attributes.get(intervalStartAttributeName);
        intervalEndAttribute = attributes.get(intervalEndAttributeName);

        if (intervalStartAttribute == null) {
            throw new UserError(this, "toolkit.attribute_not_found", intervalStartAttributeName);
        }
        if (intervalEndAttribute == null) {
            throw new UserError(this, "toolkit.attribute_not_found", intervalEndAttributeName);
        }
        // verify the intervals
        int row = 0;
        // Rejects the first row whose interval starts after it ends and reports its 1-based
        // position; equal start and end pass. For example, a third row from 10:00 to 09:00 fails
        // with row 3.
        for (Example example : set) {
            row++;
            if (example.getValue(intervalStartAttribute) > example.getValue(intervalEndAttribute)) {
                // interval starts after it ends
                throw new UserError(this, "toolkit.start_needs_to_be_before_end", row);
            }
        }

        // a loop would fail if the size is exceeded. Similar here. If someone uses a data set to returns objects without the need for a loop,
        // I am not going to judge them.
        if (set.size() > 0) {
            // split into groups that lie within the window
            // make sure we actually can get sub sets from the given set
            ExampleSet sortedSet = new SortedExampleSet(set, SortedExampleSet.INCREASING, false, new Attribute[] { intervalEndAttribute });
            // sortedSet orders rows by increasing interval end; targetWindowArray and
            // backingFilterArray below are indexed by its row positions.
            int setSize = sortedSet.size();
            int[] startSetIndices = new int[setSize];
            for (int i = 0; i < startSetIndices.length; i++) {
                startSetIndices[i] = i;
            }
            // Lists the same positions ordered by interval start, so the two start pointers walk
            // rows by start while the two end pointers walk sortedSet directly by end. For
            // example, rows 0, 1, 2 with starts 5, 1, 3 give [1, 2, 0].
            startSetIndices = Arrays.stream(startSetIndices).boxed().sorted((a, b) -> {
                return Double.compare(sortedSet.getExample(a).getValue(intervalStartAttribute), sortedSet.getExample(b).getValue(intervalStartAttribute));
            }).mapToInt(a -> a).toArray();
            // the partition will be used to return the sample only
            int[] targetWindowArray = new int[setSize];
            // each row is counted down once for every window boundary its interval start or end has passed
            byte[] backingFilterArray = new byte[setSize];
            // A row loses one for each of these: its start is before the window start, its start
            // is before the window end, its end is before the window start, its end is before the
            // window end. An interval wholly after the window stays at 4, one wholly before
            // reaches 0, and overlapping ones end at 1 to 3; a start before the window with the
            // end inside it gives 4-3=1.
            Arrays.fill(backingFilterArray, (byte) 0x04);
            // to save some cycles, remember the positions from the last window
            // this could be changed later better by either iterating parallel to the timestamps in the list
            // going back and forth in the example set (which may not be possible on a data set level, might be on a views level),
            // or by searching in a separate index list (two more arrays could be used IN ADDITION to startSetIndices)
            int backInStartIndex = 0, backOutStartIndex = 0;
            // start out and in may be identical, so create a separate start pointer for the ends
            int backInEndIndex = 0, backOutEndIndex = 0;

            // Loop data is delivered once before the first window; later windows receive what
            // performBatch feeds back.
            loopExtender.deliver(getDataCopy(inputData));
            // The four pointers never move back, so each row is counted down at most four times
            // over the whole run, and the counters describe the current window only while window
            // starts do not decrease.
            while (windowStartIterator.hasNext()) {
                ZonedDateTime windowStart = windowStartIterator.next();
                double windowStartInMillis = windowStart.toInstant().toEpochMilli();
                // Both bounds are turned into epoch milliseconds so they compare directly with the
                // date_time values, which the example set holds as millisecond doubles.
                ZonedDateTime windowEnd = windowStart.plus(windowWidthValue, windowWidthUnit);
                double windowEndInMillis = windowEnd.toInstant().toEpochMilli();


                // filter the windows
                for (; backInStartIndex < setSize; backInStartIndex++) {
                    // Rows come in start order, so the first start at or after the window start
                    // ends this pass and all later rows are also at or after it; a start equal to
                    // the window start is not counted.
                    double epoch = sortedSet.getExample(startSetIndices[backInStartIndex]).getValue(intervalStartAttribute);
                    if (epoch >= windowStartInMillis) {
                        break;
                    }
                    // it is still ahead of window start
                    backingFilterArray[startSetIndices[backInStartIndex]]--;
                }
                // A start equal to the window end is not counted here, so an interval that begins
                // exactly where the window ends stays outside it.
                for (; backInEndIndex < setSize; backInEndIndex++) {
                    double epoch = sortedSet.getExample(startSetIndices[backInEndIndex]).getValue(intervalStartAttribute);
                    if (epoch >= windowEndInMillis) {
                        break;
                    }
                    // it is still ahead of window end
                    backingFilterArray[startSetIndices[backInEndIndex]]--;
                }
                // sortedSet is itself ordered by end, so these pointers need no index list; an end
                // equal to the window start still counts as overlapping.
                for (; backOutStartIndex < setSize; backOutStartIndex++) {
                    double epoch = sortedSet.getExample(backOutStartIndex).getValue(intervalEndAttribute);
                    if (epoch >= windowStartInMillis) {
                        break;
                    }
                    // it is still ahead of window start
                    backingFilterArray[backOutStartIndex]--;
                }
                // Counts rows that end before the window ends; such rows that also started inside
                // the window finish at 2.
                for (; backOutEndIndex < setSize; backOutEndIndex++) {
                    double epoch = sortedSet.getExample(backOutEndIndex).getValue(intervalEndAttribute);
                    if (epoch >= windowEndInMillis) {
                        break;
                    }
                    // it is still ahead of window end
                    backingFilterArray[backOutEndIndex]--;
                }
                // The byte becomes an int and is shifted left then unsigned right by 30, leaving
                // the low two bits: 4 (binary 100) gives 0, 0 gives 0, and 1 to 3 stay non-zero,
                // so exactly the overlapping rows map to 1.
                for (int i = 0; i < targetWindowArray.length; i++) {
                    // keep only the two lowest bits
                    targetWindowArray[i] = backingFilterArray[i] << (Integer.SIZE - 2) >>> (Integer.SIZE - 2) > 0 ? 1 : 0;
                }
                // A two-part partition over sortedSet, 0 for rows outside the window and 1 for
                // overlapping rows, which selectSingleSubset(1) then keeps as a view.
                SplittedExampleSet splittedSet = new SplittedExampleSet(sortedSet, new Partition(targetWindowArray, 2));

                // safety net: this does not really need a splitting in X partitions, but this is something that works on a view, so it should be less impactful
                // create a filtered view on the example set, and then derive the split criterion instead
                splittedSet.selectSingleSubset(1);
                // The inner process receives the overlapping rows only. Each window yields a new
                // batch, even when it is empty, in a table of its own when it gets overlap values.
                ExampleSet batchSet = createOverlapAttribute ? ExampleSetMaterializer.materializeExampleSet(splittedSet) : getDataCopy(splittedSet);

                // The attributes are looked up by name on batchSet rather than reusing those from
                // set, because the batch may be a materialized set of its own.
                Attribute overlapAttribute = batchSet.getAttributes().get(overlapAttributeName);
                Attribute batchIntervalStartAttribute = batchSet.getAttributes().get(intervalStartAttributeName);
                Attribute batchIntervalEndAttribute = batchSet.getAttributes().get(intervalEndAttributeName);
                if (createOverlapAttribute) {
                    // every element is in the batch because it overlaps with the current window
                    for (Example example : batchSet) {
                        double startInterval = example.getValue(batchIntervalStartAttribute);
                        double endInterval = example.getValue(batchIntervalEndAttribute);
                        double totalLength = endInterval - startInterval;
                        // For example, an interval of 0 to 100 ms and a window of 50 to 150 ms
                        // give (min(100,150) - max(0,50)) / 100 = 0.5. An interval lying wholly
                        // inside the window gives 1, and a zero-length interval divides 0 by 0,
                        // which yields NaN in double arithmetic.
                        double effectiveLength = Math.min(endInterval, windowEndInMillis) - Math.max(startInterval, windowStartInMillis);
                        example.setValue(overlapAttribute, effectiveLength / totalLength);
                    }
                }
                // define the macros (if requested) so their values can be processed in the inner operators
                if (extractMacros) {
                    // Set anew before each subprocess run, using the window's zone and the chosen
                    // pattern, so inner operators can read the current window bounds.
                    getProcess().getMacroHandler().addMacro(startMacroName, windowStart.format(dateFormat));
                    getProcess().getMacroHandler().addMacro(endMacroName, windowEnd.format(dateFormat));
                }
                // Extra inputs are delivered again for every window, so each iteration starts from
                // the values that were kept at the beginning.
                inputExtender.deliver(getDataCopy(inputData));
                inApplyLoop();
                try {
                    // A skip raised inside the batch ends only this window; a break finishes the
                    // broken operators and leaves doWork at once, without collecting this window's
                    // outputs.
                    performBatch(batchSet);
                } catch (BreakIterationException e) {
                    e.finishBrokenOperators(this);
                    // reusing the neat compound looping exception:
                    // completly break out of the loop in this case
                    return;
                }
                // Outputs are gathered only for windows that ran to the end or were skipped.
                outputExtender.collect();
            }
        } else {
            // it seems like the data is assigned elsewhere, so just forward the data and provide the loop frame
            inputExtender.deliver(getDataCopy(inputData));
            // With an empty set the subprocess never runs; inputs are forwarded and the outputs
            // reset, so downstream ports still receive data.
            loopExtender.deliver(getDataCopy(inputData));
            // set the hasWork() switch
            outputExtender.reset();
        }
    }

    /**
     * Delivers the batch to the inner source and executes the subprocess. When the loop port is
     * connected, its current data is delivered back as loop input for the next window. It returns
     * the output data, or an empty list when the iteration was skipped.
     */
    private List<IOObject> performBatch(ExampleSet batchSet) throws OperatorException, UserError {
        try {
            exampleSetInnerSource.deliver(getDataCopy(batchSet));
            getSubprocess(0).execute();
            // now collect input from this run
            if (loopExtender.isConnected()) {
                loopExtender.deliver(loopExtender.getDataOrNull(IOObject.class));
            }
            return outputExtender.getDataOrNull(IOObject.class);
        } catch (SkipIterationException e) {
            // skip all consecutive operators until end of sub process
            e.finishSkippedOperators(this);
            return new LinkedList<>();
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // FOREVER is left out because ZonedDateTime.plus does not support it; SECONDS is found by
        // position so it can serve as the default unit.
        ChronoUnit[] timeUnits = Arrays.stream(ChronoUnit.values()).filter(u -> u != ChronoUnit.FOREVER).toArray(ChronoUnit[]::new);
        String[] timeUnitNames = new String[timeUnits.length];
        int unitSecondsIndex = 0;
        for (int i = 0; i < timeUnits.length; i++) {
            timeUnitNames[i] = timeUnits[i].name();
            // seconds are used as the default time unit
            if (timeUnits[i] == ChronoUnit.SECONDS) {
                unitSecondsIndex = i;
            }
        }

        List<ParameterType> types = new LinkedList<>();
        types.add(new ParameterTypeDate(PARAMETER_SLIDE_FROM,
                "Limits the possible starts of the time window. "
                        + "The window won't begin before this time, regardless from where it's start point is derrived. "
                        + "This is the start point, if interval setting is used rather than delivering a data set to the time set port with specific time points.",
                true, false));
        types.add(new ParameterTypeDate(PARAMETER_SLIDE_UNTIL,
                "Limits the possible starts of the time window. The window won't begin after this time. Any window starting later will be discarded.", true, false));
        // Tied to the time set port connection; the step parameter below uses the same condition
        // with the last flag flipped, in line with doWork, which reads this attribute only when
        // the port is connected.
        ParameterType type = new ParameterTypeAttribute(PARAMETER_WINDOW_START_ATTRIBUTE, "The timestamp attribute that is used to defined the windows.", timeSetInputPort,
                true, new int[] { Ontology.DATE_TIME });
        type.setExpert(false);
        type.registerDependencyCondition(new PortConnectedCondition(this, new PortProvider() {

            @Override
            public Port getPort() {
                return timeSetInputPort;
            }
        }, true, true));
        types.add(type);
        type = new ParameterTypeTupel(PARAMETER_EVERY, "Begin a window every X Units as set here after the slide from parameter.",
                new ParameterType[] { new ParameterTypeInt("time_value", "Set time value", 0, Integer.MAX_VALUE, false),
                        new ParameterTypeCategory("Select_time_unit", "Select time unit.", timeUnitNames, unitSecondsIndex, false) });
        type.registerDependencyCondition(new PortConnectedCondition(this, new PortProvider() {

            @Override
            public Port getPort() {
                return timeSetInputPort;
            }
        }, true, false));
        types.add(type);


        // Values start at 0; a zero width makes start and end equal, so a window at instant t
        // selects only rows starting strictly before t and ending at or after t.
        types.add(type = new ParameterTypeTupel(PARAMETER_WINDOW_WIDTH, "Width of the windows.",
                new ParameterType[] { new ParameterTypeInt("time_value", "Set time value", 0, Integer.MAX_VALUE, false),
                        new ParameterTypeCategory("Select_time_unit", "Select time unit.", timeUnitNames, unitSecondsIndex, false) }));
        type.setExpert(false);
        type.setOptional(false);
        types.add(type = new ParameterTypeAttribute(PARAMETER_INTERVAL_START_ATTRIBUTE,
                "The timestamp attribute indicating the begin of the interval represented by the example. "
                        + "The interval is used to filter the given example set according to the windows.",
                exampleSetInputPort, false, false, new int[] { Ontology.DATE_TIME }));
        types.add(type = new ParameterTypeAttribute(PARAMETER_INTERVAL_END_ATTRIBUTE,
                "The timestamp attribute indicating the end of the interval represented by the example. "
                        + "The interval is used to filter the given example set according to the windows.",
                exampleSetInputPort, false, false, new int[] { Ontology.DATE_TIME }));
        // Read back in doWork through DateTools.evaluateZoneParameter to place all window dates in
        // one zone.
        types.add(DateTools.getZoneParameter());
        types.add(new ParameterTypeBoolean(PARAMETER_CREATE_OVERLAP_ATTRIBUTE,
                "If checked, a new attribute will be created containing the percentual overlap of the example's interval with the current time window.", true, false));
        type = new ParameterTypeString(PARAMETER_OVERLAP_ATTRIBUTE_NAME, "The name of the attribute containing the calculated overlap.", "Overlap");
        type.setExpert(false);
        // Only offered while the overlap option is checked, although doWork reads the name either
        // way.
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_CREATE_OVERLAP_ATTRIBUTE, true, true));
        types.add(type);

        types.add(new ParameterTypeBoolean(PARAMETER_DEFINE_WINDOW_MACROS,
                "If checked, macros will be created, containing the beginning timestamp of the current window.", true, false));
        type = new ParameterTypeString(PARAMETER_WINDOW_START_MACRO, "The name of the macro containing the beginning timestamp of the current window.", true);
        type.setExpert(false);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_DEFINE_WINDOW_MACROS, true, true));
        types.add(type);

        type = new ParameterTypeString(PARAMETER_WINDOW_END_MACRO, "The name of the macro containing the end timestamp of the current window.", true);
        type.setExpert(false);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_DEFINE_WINDOW_MACROS, true, true));
        types.add(type);

        // The default pattern goes straight to DateTimeFormatter.ofPattern in doWork, so any value
        // entered here must follow java.time pattern syntax.
        type = new ParameterTypeDateFormat(PARAMETER_DATE_FORMAT, "The date format used for filling the macros", "yyyy-MM-dd HH:mm:ss", false);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_DEFINE_WINDOW_MACROS, true, true));
        types.add(type);

        // The superclass parameters are appended after this operator's own, so they appear last.
        types.addAll(super.getParameterTypes());
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }

}
