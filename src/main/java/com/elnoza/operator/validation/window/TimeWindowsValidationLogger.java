/*
 * Builds the per-iteration report of a time-window validation, turning each logged iteration into
 * one row of window bounds, example counts, statuses, actual timestamps and, if present,
 * performance values. The reporting attribute map fixes the column order, and the positional code
 * in getSimpleDataRow and getSimpleDataTable assumes that order. getReport fills an ExampleSet
 * through the creator that the superclass supplies. getSimpleDataRow and getSimpleDataTable
 * produce the DataTable form, in which nominal statuses become 0/1 codes.
 */
package com.elnoza.operator.validation.window;

import com.elnoza.operator.validation.window.TimeWindowIterator.TimeWindowIterationInfo;
import com.elnoza.tools.ExampleSetCreator;
import com.rapidminer.datatable.DataTable;
import com.rapidminer.datatable.SimpleDataTable;
import com.rapidminer.datatable.SimpleDataTableRow;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.tools.Ontology;

import java.util.LinkedHashMap;
import java.util.Map;

public class TimeWindowsValidationLogger extends AbstractValidationLogger {
	public static String REPORTING_ITERATION_NUMBER = "IterationNumber";
	public static String REPORTING_TRAIN_WINDOW_START_TIME = "TrainWindowStartTime";
	public static String REPORTING_TRAIN_WINDOW_START_INDEX = "TrainWindowStartIndex";
	public static String REPORTING_TRAIN_WINDOW_END_TIME = "TrainWindowEndTime";
	public static String REPORTING_TRAIN_WINDOW_END_INDEX = "TrainWindowEndIndex";
	public static String REPORTING_TRAIN_WINDOW_NUMBER_OF_EXAMPLES = "TrainWindowNumberOfExamples";
	public static String REPORTING_TRAIN_WINDOW_STATUS = "TrainWindowStatus";
	public static String REPORTING_TEST_WINDOW_START_TIME = "TestWindowStartTime";
	public static String REPORTING_TEST_WINDOW_START_INDEX = "TestWindowStartIndex";
	public static String REPORTING_TEST_WINDOW_END_TIME = "TestWindowEndTime";
	public static String REPORTING_TEST_WINDOW_END_INDEX = "TestWindowEndIndex";
	public static String REPORTING_TEST_WINDOW_NUMBER_OF_EXAMPLES = "TestWindowNumberOfExamples";
	public static String REPORTING_TEST_WINDOW_STATUS = "TestWindowStatus";
	public static String REPORTING_TRAIN_WINDOW_FIRST_TIMESTAMP = "TrainWindowFirstTimestamp";
	public static String REPORTING_TRAIN_WINDOW_LAST_TIMESTAMP = "TrainWindowLastTimestamp";
	public static String REPORTING_TEST_WINDOW_FIRST_TIMESTAMP = "TestWindowFirstTimestamp";
	public static String REPORTING_TEST_WINDOW_LAST_TIMESTAMP = "TestWindowLastTimestamp";
	/**
	 * Insertion order of this LinkedHashMap sets the report column order, and fixed indices
	 * elsewhere rely on it, so adding, removing or reordering an entry means updating
	 * getSimpleDataRow and the isDateTime cases too.
	 */
	private static Map<String, Integer> reportingAttributes = new LinkedHashMap<String, Integer>() {

		private static final long serialVersionUID = -5978119252757977090L;

		{
			// train properties
			put(REPORTING_ITERATION_NUMBER, Ontology.INTEGER);
			put(REPORTING_TRAIN_WINDOW_START_INDEX, Ontology.NUMERICAL);
			put(REPORTING_TRAIN_WINDOW_END_INDEX, Ontology.NUMERICAL);
			put(REPORTING_TRAIN_WINDOW_START_TIME, Ontology.DATE_TIME);
			put(REPORTING_TRAIN_WINDOW_END_TIME, Ontology.DATE_TIME);
			put(REPORTING_TRAIN_WINDOW_NUMBER_OF_EXAMPLES, Ontology.NUMERICAL);
			put(REPORTING_TRAIN_WINDOW_STATUS, Ontology.NOMINAL);

			// test properties
			put(REPORTING_TEST_WINDOW_START_INDEX, Ontology.NUMERICAL);
			put(REPORTING_TEST_WINDOW_END_INDEX, Ontology.NUMERICAL);
			put(REPORTING_TEST_WINDOW_START_TIME, Ontology.DATE_TIME);
			put(REPORTING_TEST_WINDOW_END_TIME, Ontology.DATE_TIME);
			put(REPORTING_TEST_WINDOW_NUMBER_OF_EXAMPLES, Ontology.NUMERICAL);
			put(REPORTING_TEST_WINDOW_STATUS, Ontology.NOMINAL);

			// info about real timestamps
			put(REPORTING_TRAIN_WINDOW_FIRST_TIMESTAMP, Ontology.DATE_TIME);
			put(REPORTING_TRAIN_WINDOW_LAST_TIMESTAMP, Ontology.DATE_TIME);
			put(REPORTING_TEST_WINDOW_FIRST_TIMESTAMP, Ontology.DATE_TIME);
			put(REPORTING_TEST_WINDOW_LAST_TIMESTAMP, Ontology.DATE_TIME);
		}
	};

	public TimeWindowsValidationLogger(int numberOfValidations) {
		super(numberOfValidations);
	}

	@Override
	public Map<String, Integer> getDefaultReportingAttributes() {
		return reportingAttributes;
	}

	@Override
	public ExampleSet getReport() {
		ExampleSetCreator creator = getReportingExampleSetCreator();
		// Reads the first numberOfValidations entries, so logEntries must hold at least that many,
		// and each entry's iterationInfo must be a TimeWindowIterationInfo or the cast fails.
		for (int i = 0; i < numberOfValidations; i++) {
			LogEntry logEntry = logEntries.get(i);
			TimeWindowIterationInfo info = (TimeWindowIterationInfo) logEntry.iterationInfo;

			// Iterations and indices are stored zero-based and shown one-based, so iteration 0
			// with train indices 0..99 is reported as 1 and 1..100.
			creator.setValue(REPORTING_ITERATION_NUMBER, info.iteration + 1);

			creator.setValue(REPORTING_TRAIN_WINDOW_START_INDEX, info.trainStartIndex + 1);
			creator.setValue(REPORTING_TRAIN_WINDOW_END_INDEX, info.trainEndIndex + 1);
			creator.setValue(REPORTING_TRAIN_WINDOW_START_TIME, info.trainStartTime);
			creator.setValue(REPORTING_TRAIN_WINDOW_END_TIME, info.trainEndTime);
			creator.setValue(REPORTING_TRAIN_WINDOW_NUMBER_OF_EXAMPLES, info.trainSetExamples);
			// The ExampleSet column is nominal, so the status is written as text here, while the
			// DataTable row encodes it as a number.
			creator.setValue(REPORTING_TRAIN_WINDOW_STATUS, info.trainDropped ? "DROPPED" : "USED");

			creator.setValue(REPORTING_TEST_WINDOW_START_INDEX, info.testStartIndex + 1);
			creator.setValue(REPORTING_TEST_WINDOW_END_INDEX, info.testEndIndex + 1);
			creator.setValue(REPORTING_TEST_WINDOW_START_TIME, info.testStartTime);
			creator.setValue(REPORTING_TEST_WINDOW_END_TIME, info.testEndTime);
			creator.setValue(REPORTING_TEST_WINDOW_NUMBER_OF_EXAMPLES, info.testSetExamples);
			creator.setValue(REPORTING_TEST_WINDOW_STATUS, info.testDropped ? "DROPPED" : "USED");

			creator.setValue(REPORTING_TRAIN_WINDOW_FIRST_TIMESTAMP, info.effectiveTrainStartTime);
			creator.setValue(REPORTING_TRAIN_WINDOW_LAST_TIMESTAMP, info.effectiveTrainEndTime);
			creator.setValue(REPORTING_TEST_WINDOW_FIRST_TIMESTAMP, info.effectiveTestStartTime);
			creator.setValue(REPORTING_TEST_WINDOW_LAST_TIMESTAMP, info.effectiveTestEndTime);

			if (isPerformanceVectorInit()) {
				for (int j = 0; j < performanceNames.length; j++) {
					// An entry without a performance vector still gets a row, with NaN in every
					// criterion column; otherwise the micro average of each named criterion is
					// used.
					creator.setValue(transformedPerformanceNames[j], logEntry.vector == null ? Double.NaN
							: logEntry.vector.getCriterion(performanceNames[j]).getMikroAverage());
				}
			}
			// One row is committed per iteration, after all of its values are set.
			creator.commit();
		}
		return creator.finish();
	}

	@Override
	public SimpleDataTableRow getSimpleDataRow(LogEntry logEntry) {
		// The row has 17 fixed columns followed by one per performance criterion, so with two
		// criteria it has 19 values and the criteria sit at 17 and 18.
		double[] rowValues;
		if (isPerformanceVectorInit()) {
			rowValues = new double[reportingAttributes.size() + performanceNames.length];
		} else {
			rowValues = new double[reportingAttributes.size()];
		}
		TimeWindowIterationInfo info = (TimeWindowIterationInfo) logEntry.iterationInfo;

		// Indices 0 to 16 follow the insertion order of reportingAttributes exactly.
		rowValues[0] = info.iteration + 1;

		rowValues[1] = info.trainStartIndex + 1;
		rowValues[2] = info.trainEndIndex + 1;
		rowValues[3] = info.trainStartTime;
		rowValues[4] = info.trainEndTime;
		rowValues[5] = info.trainSetExamples;
		// Dropped is encoded as 0 and used as 1.
		rowValues[6] = info.trainDropped ? 0 : 1;

		rowValues[7] = info.testStartIndex + 1;
		rowValues[8] = info.testEndIndex + 1;
		rowValues[9] = info.testStartTime;
		rowValues[10] = info.testEndTime;
		rowValues[11] = info.testSetExamples;
		rowValues[12] = info.testDropped ? 0 : 1;

		rowValues[13] = info.effectiveTrainStartTime;
		rowValues[14] = info.effectiveTrainEndTime;
		rowValues[15] = info.effectiveTestStartTime;
		rowValues[16] = info.effectiveTestEndTime;

		if (isPerformanceVectorInit()) {
			for (int j = 0; j < performanceNames.length; j++) {
				// Criterion j goes to column 17 + j, right after the last fixed timestamp column.
				rowValues[j + 17] = logEntry.vector == null ? Double.NaN
						: logEntry.vector.getCriterion(performanceNames[j]).getMikroAverage();
			}
		}
		return new SimpleDataTableRow(rowValues);
	}

	@Override
	protected DataTable getSimpleDataTable(String name) {
		// Column names come from getAttributeNames, and the date-time cases below must match the
		// DATE_TIME positions in reportingAttributes.
		SimpleDataTable table = new SimpleDataTable(name, getAttributeNames()) {
			@Override
			public boolean isDateTime(int columnIndex) {
				// Columns 3, 4, 9 and 10 are the window start and end times, and columns 13 to 16
				// are the effective timestamps.
				switch (columnIndex) {
					case 3:
					case 4:
					case 9:
					case 10:
					case 13:
					case 14:
					case 15:
					case 16:
						return true;
				}
				return super.isDateTime(columnIndex);
			}
		};
		// in case someone might want to process the table
		table.mapString(6, "DROPPED");
		// DROPPED is registered before USED on both status columns, in the same order as the 0 and
		// 1 codes that getSimpleDataRow writes.
		table.mapString(6, "USED");
		table.mapString(12, "DROPPED");
		table.mapString(12, "USED");
		return table;
	}
}
