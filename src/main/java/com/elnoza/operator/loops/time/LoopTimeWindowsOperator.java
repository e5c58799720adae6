/*
 * Runs the inner subprocess once per sliding time window over an example set sorted by a date-time
 * attribute. Window starts come from an iterator: either the time points of an attribute in the
 * optional time set, or a fixed interval between the slide-from and slide-until dates. Each window
 * covers [start, start + width). Two pointers walk the sorted set and mark the window's examples
 * in a partition array, and that subset is copied to the inner port. Loop outputs feed back into
 * the next iteration, optional macros carry the formatted window bounds, and a break exception
 * ends the whole loop.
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
import com.rapidminer.example.Attribute;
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
 * An operator that processes a time series with sliding windows. Window starts are taken either
 * from the time points of the optional time set or from a fixed interval.
 * 
 */
public class LoopTimeWindowsOperator extends ParallelLoopingOperatorChain {


	/**
	 * Outer example set to be windowed; the constructor passes its meta data through to the inner
	 * window port.
	 */
	private final InputPort exampleSetInputPort = getInputPorts().createPort("example set", new ExampleSetMetaData());
	/**
	 * Optional port; when connected, its date-time attribute supplies the window starts instead of
	 * the fixed interval.
	 */
	private final InputPort timeSetInputPort = getInputPorts().createPort("time set");
	/**
	 * Inner source that receives one copied window subset per iteration.
	 */
	private final OutputPort exampleSetInnerSource = getSubprocess(0).getInnerSources().createPort("window of example set");

	/** Parameter keys */
	public static final String PARAMETER_SLIDE_FROM = "slide_window_start_from";
	public static final String PARAMETER_SLIDE_UNTIL = "slide_window_start_until";
	public static final String PARAMETER_EVERY = "window_start_every";
	public static final String PARAMETER_WINDOW_START_ATTRIBUTE = "window_start_attribute";
	public static final String PARAMETER_TIMESTAMP_ATTRIBUTE = "timestamp_attribute";
	public static final String PARAMETER_WINDOW_WIDTH = "window_width";
	public static final String PARAMETER_DEFINE_WINDOW_MACROS = "define_window_macros";
	public static final String PARAMETER_WINDOW_START_MACRO_NAME = "window_start_macro_name";
	public static final String PARAMETER_WINDOW_END_MACRO_NAME = "window_end_macro_name";
	public static final String PARAMETER_DATE_FORMAT = "date_format";

	// =========================================
	// constructor and port initialization code
	// =========================================

	public LoopTimeWindowsOperator(OperatorDescription description) {
		super(description, "Window Processing");
		// Propagates the outer example set meta data to the inner window port, so inner operators
		// see its attributes at design time.
		getTransformer().addRuleAtBeginning(new PassThroughRule(exampleSetInputPort, exampleSetInnerSource, false));

		// set up optional time set port
		ExampleSetPrecondition precondition = new ExampleSetPrecondition(timeSetInputPort);
		// Marked optional so the process validates when the time set port is left unconnected.
		precondition.setOptional(true);
		timeSetInputPort.addPrecondition(precondition);

		// set up preconditions
		timeSetInputPort.addPrecondition(new AttributeParameterPrecondition(timeSetInputPort, this, PARAMETER_WINDOW_START_ATTRIBUTE, Ontology.DATE_TIME));
		// Both attribute parameters must name DATE_TIME attributes of their respective ports.
		exampleSetInputPort.addPrecondition(new AttributeParameterPrecondition(exampleSetInputPort, this, PARAMETER_TIMESTAMP_ATTRIBUTE, Ontology.DATE_TIME));
	}


	// =========================================
	// main method
	// =========================================

	@Override
	public void doWork(boolean isLicensed, boolean isParallizable) throws OperatorException {

		// Unlicensed runs fail before any parameter is read or any port is touched.
		if (!isLicensed) {
			throw new UserError(this, "toolkit.license_exceeded_functionality");
		}

		boolean extractMacros = getParameterAsBoolean(PARAMETER_DEFINE_WINDOW_MACROS);
		String windowStartMacroName = null;
		String windowEndMacroName = null;

		DateTimeFormatter dateFormat = null;
		// Macro parameters are read only when macros are enabled; otherwise dateFormat stays null,
		// and every later use is guarded by the same flag.
		if (extractMacros) {
			windowStartMacroName = getParameterAsString(PARAMETER_WINDOW_START_MACRO_NAME);
			// Only the start macro name is required; an empty end name simply suppresses the end
			// macro.
			if (windowStartMacroName == null || windowStartMacroName.isEmpty()) {
				throw new UserError(this, "toolkit.macro_name_empty");
			}

			windowEndMacroName = getParameterAsString(PARAMETER_WINDOW_END_MACRO_NAME);

			dateFormat = DateTimeFormatter.ofPattern(getParameterAsString(PARAMETER_DATE_FORMAT));
		}
		// The zone fixes how the slide bounds are read and how the window width is added to each
		// start.
		ZoneId zoneId = DateTools.evaluateZoneParameter(this);
		ZonedDateTime windowStartFrom = ParameterTools.getParameterAsDate(PARAMETER_SLIDE_FROM, this).toInstant().atZone(zoneId);
		ZonedDateTime windowStartUntil = ParameterTools.getParameterAsDate(PARAMETER_SLIDE_UNTIL, this).toInstant().atZone(zoneId);

		// setup startIterator
		Iterator<ZonedDateTime> startIterator = null;
		// A connected time set takes priority, and the interval parameter is then ignored.
		if (timeSetInputPort.isConnected()) {
			startIterator = new ExampleSetBasedTimepointIterator(this, timeSetInputPort.getData(ExampleSet.class),
					getParameterAsString(PARAMETER_WINDOW_START_ATTRIBUTE), windowStartFrom, windowStartUntil);
		} else {
			startIterator = new IntervalbasedTimepointIterator(this, windowStartFrom, windowStartUntil, getParameterAsString(PARAMETER_EVERY));
		}

		// get window width
		String[] windowWidthTupel = ParameterTypeTupel.transformString2Tupel(getParameterAsString(PARAMETER_WINDOW_WIDTH));
		int windowWidthValue;
		ChronoUnit windowWidthUnit;
		try {
			// A missing first tuple entry means no width was entered.
			if (windowWidthTupel[0] == null) {
				throw new UndefinedParameterError(PARAMETER_WINDOW_WIDTH, this);
			}
			// For example, value 2 with unit HOURS makes every window end two hours after its
			// start.
			windowWidthValue = Integer.parseInt(windowWidthTupel[0]);
			windowWidthUnit = ChronoUnit.valueOf(windowWidthTupel[1]);
		} catch (NumberFormatException e1) {
			throw new OperatorException("toolkit.illegal_numeric_parameter_value", e1, new Object[] { PARAMETER_WINDOW_WIDTH, windowWidthTupel[0] });
		}

		// Extra loop inputs; fresh copies are delivered every iteration so each window starts from
		// the same data.
		List<IOObject> inputData = inputExtender.getDataOrNull(IOObject.class);
		// get input
		ExampleSet set = exampleSetInputPort.getData(ExampleSet.class);
		// check whether the attribute exists
		String timestampAttributeName = getParameterAsString(PARAMETER_TIMESTAMP_ATTRIBUTE);
		// The timestamp attribute is checked even for an empty set, so a wrong name fails early.
		Attribute timestampAttribute = set.getAttributes().get(timestampAttributeName);
		if (timestampAttribute == null) {
			throw new UserError(this, "toolkit.attribute_not_found", new Object[] { timestampAttributeName });
		}
		// An empty set runs no iteration (see the else branch).
		if (set.size() > 0) {
			// sort example set
			set = new SortedExampleSet(set, SortedExampleSet.INCREASING, false, new Attribute[] { timestampAttribute });
			// Marks window membership for each example in the sorted set: 1 means inside the
			// current window, 0 outside.
			int[] partition = new int[set.size()];
			int endPointer = 0;
			int startPointer = 0;
			double startTimestamp;
			double endTimestamp;
			ZonedDateTime start;
			ZonedDateTime end;
			SplittedExampleSet splittedSet;
			ExampleSet batchSet;
			// Seeds the loop ports once; after that, performBatch feeds each iteration's loop
			// outputs back in.
			loopExtender.deliver(getDataCopy(inputData));
			// Stops when all examples lie before the next start or the iterator runs out of
			// starts. startPointer never moves back, so correct windows rely on starts arriving in
			// non-decreasing order.
			while (startPointer < set.size() && startIterator.hasNext()) {
				/*
				 * start and end as a time window [startTimestamp, endTimestamp) are contained in
				 * the partition
				 */
				// update start
				start = startIterator.next();
				// Compared as epoch milliseconds against the attribute's numeric values, which for
				// date-time attributes are such milliseconds.
				startTimestamp = start.toInstant().toEpochMilli();
				// update end
				end = start.plus(windowWidthValue, windowWidthUnit);
				endTimestamp = end.toInstant().toEpochMilli();
				// find first example that falls into current window
				for (; startPointer < set.size(); startPointer++) {
					// Examples skipped because they lie before the new start are cleared from an
					// earlier window. The example the loop stops at is also set to 0 and is
					// re-marked below if it falls inside the window.
					partition[startPointer] = 0;
					double currentTimestamp = set.getExample(startPointer).getValue(timestampAttribute);
					if (currentTimestamp >= startTimestamp) {
						// The end scan restarts at the window start, so examples shared with the
						// previous window are checked again rather than kept blindly.
						endPointer = startPointer;
						break;
					}
				}
				// If no example reached the start, startPointer equals the set size; the max keeps
				// endPointer from re-scanning below it.
				endPointer = Math.max(endPointer, startPointer);
				// find first example outside the current window
				for (; endPointer < set.size(); endPointer++) {
					double currentTimestamp = set.getExample(endPointer).getValue(timestampAttribute);
					// The end is exclusive. For example, with timestamps 0, 5, 10 and 15 ms, a
					// start of 4 and a width of 10 ms, index 0 is cleared, indices 1 and 2 are
					// marked, and the scan stops at 15 because it is not below 14.
					if (endTimestamp > currentTimestamp) {
						partition[endPointer] = 1;
					} else {
						break;
					}
				}
				// Two subsets: index 0 for examples outside the window, index 1 for the window.
				splittedSet = new SplittedExampleSet(set, new Partition(partition, 2));
				splittedSet.selectSingleSubset(1);

				// The inner process gets its own copy rather than a view backed by the shared
				// partition array, which the next iteration rewrites.
				batchSet = getDataCopy(splittedSet);

				if (extractMacros) {
					getProcess().getMacroHandler().addMacro(windowStartMacroName, start.format(dateFormat));
					// A null or blank end macro name only skips the end macro; the start macro is
					// always set when macros are enabled.
					if (windowEndMacroName != null && !windowEndMacroName.trim().isEmpty()) {
						getProcess().getMacroHandler().addMacro(windowEndMacroName, end.format(dateFormat));
					}

				}
				// Re-delivers the original extra inputs for each window.
				inputExtender.deliver(getDataCopy(inputData));
				inApplyLoop();
				try {
					// A break leaves the method at once, finishing the broken operators without
					// collecting this window's outputs or running later windows.
					performBatch(batchSet);
				} catch (BreakIterationException e) {
					e.finishBrokenOperators(this);
					return;
				}
				// Gathers this window's outputs, including windows that were skipped.
				outputExtender.collect();
			}
		} else {
			// With no examples, the ports still receive data and the outputs are reset, so
			// downstream ports are not left stale.
			inputExtender.deliver(getDataCopy(inputData));
			loopExtender.deliver(getDataCopy(inputData));
			outputExtender.reset();
		}
	}

	/**
	 * Delivers a copy of the window, runs the subprocess and, when connected, feeds the loop
	 * outputs back as the next iteration's loop inputs. A skip exception finishes the skipped
	 * operators and yields an empty list.
	 */
	private List<IOObject> performBatch(ExampleSet batchSet) throws OperatorException, UserError {
		List<IOObject> rest;
		try {
			// process inputs
			exampleSetInnerSource.deliver(getDataCopy(batchSet));

			// execute
			getSubprocess(0).execute();

			// process loop outputs
			if (loopExtender.isConnected()) {
				loopExtender.deliver(loopExtender.getDataOrNull(IOObject.class));
			}
			rest = outputExtender.getDataOrNull(IOObject.class);
		} catch (SkipIterationException e) {
			e.finishSkippedOperators(this);
			rest = new LinkedList<IOObject>();
		}
		return rest;
	}

	/**
	 * Builds the parameter list so that the interval parameter and the time-set attribute
	 * parameter exclude each other, depending on the time set connection.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		// set up unit list
		ChronoUnit[] timeUnits = Arrays.stream(ChronoUnit.values()).filter(u -> u != ChronoUnit.FOREVER).toArray(ChronoUnit[]::new);
		String[] timeUnitNames = new String[timeUnits.length];
		int unitSecondsIndex = 0;
		for (int i = 0; i < timeUnits.length; i++) {
			timeUnitNames[i] = timeUnits[i].name();
			// SECONDS becomes the default unit of both tuple parameters.
			if (timeUnits[i] == ChronoUnit.SECONDS) {
				unitSecondsIndex = i;
			}
		}

		List<ParameterType> types = new LinkedList<ParameterType>();

		types.add(new ParameterTypeDate(PARAMETER_SLIDE_FROM,
				"Limits the possible starts of the time window. The window won't begin before this time, regardless from where it's start point is derrived. This is the start point, if interval setting is used rather than delivering a data set to the time set port with specific time points.", true,
				false));

		types.add(new ParameterTypeDate(PARAMETER_SLIDE_UNTIL,
				"Limits the possible starts of the time window. The window won't begin after this time. Any window starting later will be discarded.", true, false));
		ParameterType type = new ParameterTypeAttribute(PARAMETER_WINDOW_START_ATTRIBUTE, "The timestamp attribute that is used to defined the windows.",
				timeSetInputPort, true, new int[] { Ontology.DATE_TIME });

		// Shown, and mandatory, only while the time set port is connected.
		type.registerDependencyCondition(new PortConnectedCondition(this, new PortProvider() {

			@Override
			public Port getPort() {
				return timeSetInputPort;
			}

		}, true, true));
		types.add(type);

		type = new ParameterTypeTupel(PARAMETER_EVERY, "Begin a window every X Units as set here after the slide from parameter.", new ParameterType[] {
				new ParameterTypeInt("time_value", "Set time value", 0, Integer.MAX_VALUE, false),
				new ParameterTypeCategory("Select_time_unit", "Select time unit.", timeUnitNames, unitSecondsIndex, false) });

		// Shown only while the time set port is disconnected, when fixed-interval starts are used.
		type.registerDependencyCondition(new PortConnectedCondition(this, new PortProvider() {

			@Override
			public Port getPort() {
				return timeSetInputPort;
			}

		}, true, false));
		types.add(type);

		// A width of 0 is accepted; it makes start equal to end, so no example is below the end
		// and every window is empty.
		type = new ParameterTypeTupel(PARAMETER_WINDOW_WIDTH, "Width of the windows.", new ParameterType[] {
				new ParameterTypeInt("time_value", "Set time value", 0, Integer.MAX_VALUE, false),
				new ParameterTypeCategory("Select_time_unit", "Select time unit.", timeUnitNames, unitSecondsIndex, false) });
		type.setExpert(false);
		type.setOptional(false);
		types.add(type);

		type = new ParameterTypeAttribute(PARAMETER_TIMESTAMP_ATTRIBUTE,
				"The timestamp attribute that is used filter the given example set according to the windows.", exampleSetInputPort,
				new int[] { Ontology.DATE_TIME });
		types.add(type);

		types.add(DateTools.getZoneParameter());

		type = new ParameterTypeBoolean(PARAMETER_DEFINE_WINDOW_MACROS,
				"If checked, a macro will be created, containing the beginning timestamp of the current window.", true, false);
		types.add(type);

		type = new ParameterTypeString(PARAMETER_WINDOW_START_MACRO_NAME,
				"The name of the macro containing the beginning timestamp of the current window, inclusive.", true);
		type.setExpert(false);
		// The start macro name is shown and mandatory when macros are enabled.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_DEFINE_WINDOW_MACROS, true, true));
		types.add(type);

		type = new ParameterTypeString(PARAMETER_WINDOW_END_MACRO_NAME,
				"The name of the macro containing the ending timestamp of the current window, exclusive.", true);
		type.setExpert(false);
		// The end macro name is shown when macros are enabled, but not mandatory.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_DEFINE_WINDOW_MACROS, false, true));
		types.add(type);

		// The pattern is applied with DateTimeFormatter to both macro values.
		type = new ParameterTypeDateFormat(PARAMETER_DATE_FORMAT, "The date format used for filling the macros", "yyyy-MM-dd HH:mm:ss", false);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_DEFINE_WINDOW_MACROS, true, true));
		types.add(type);

		// The parent's parameters are appended after this operator's own.
		types.addAll(super.getParameterTypes());
		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		// Reports the extension's product information for licensing.
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
