/*
 * Turns the per-iteration log entries of an example-window validation into reporting output:
 * either a whole example set via getReport, or one numeric table row via getSimpleDataRow. Both
 * read each entry's iteration info and shift its zero-based iteration and window indices to
 * one-based numbers. When the performance vector is initialised, both append one micro-averaged
 * value per performance name. The column order of the attribute map and the fixed array positions
 * in getSimpleDataRow must stay in step.
 */
package com.elnoza.operator.validation.window;

import com.elnoza.tools.ExampleSetCreator;
import com.rapidminer.datatable.SimpleDataTableRow;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.tools.Ontology;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implementation of a {@link AbstractValidationLogger} for reporting example window validations.
 */
public class ExampleWindowsValidationLogger extends AbstractValidationLogger {

    public static String REPORTING_ITERATION_NUMBER        = "IterationNumber";
    public static String REPORTING_TRAIN_WINDOW_START      = "TrainWindowStart";
    public static String REPORTING_TRAIN_WINDOW_END        = "TrainWindowEnd";
    public static String REPORTING_TEST_WINDOW_START       = "TestWindowStart";
    public static String REPORTING_TEST_WINDOW_END         = "TestWindowEnd";
    public static String REPORTING_TEST_WINDOW_END_EFFECTIVE = "TestWindowEndEffective";
    public static String REPORTING_TRAIN_WINDOW_STATUS     = "TrainWindowStatus";
    public static String REPORTING_TEST_WINDOW_STATUS      = "TestWindowStatus";

    // reporting attribute names mapped to their value types
    private static Map<String, Integer> reportingAttributes = new LinkedHashMap<String, Integer>() {

        private static final long serialVersionUID = -5978119252757977090L;

        {
            // The insertion order of this LinkedHashMap fixes the column order. getSimpleDataRow
            // writes positions 0 to 7 in this same order, so adding or reordering an entry needs
            // the matching change there.
            put(REPORTING_ITERATION_NUMBER, Ontology.INTEGER);

            put(REPORTING_TRAIN_WINDOW_START, Ontology.NUMERICAL);
            put(REPORTING_TRAIN_WINDOW_END, Ontology.NUMERICAL);
            put(REPORTING_TRAIN_WINDOW_STATUS, Ontology.NOMINAL);

            put(REPORTING_TEST_WINDOW_START, Ontology.NUMERICAL);
            put(REPORTING_TEST_WINDOW_END, Ontology.NUMERICAL);
            put(REPORTING_TEST_WINDOW_END_EFFECTIVE, Ontology.NUMERICAL);
            put(REPORTING_TEST_WINDOW_STATUS, Ontology.NOMINAL);
        }
    };

    public ExampleWindowsValidationLogger(int numberOfValidations) {
        super(numberOfValidations);
    }

    @Override
    public Map<String, Integer> getDefaultReportingAttributes() {
        // Returns the shared static map itself, so a caller that modifies it changes the columns
        // for every instance.
        return reportingAttributes;
    }

    /**
     * Creates the reporting example set based on the kept log entry objects
     * 
     * @return reporting example set
     */
    @Override
    public ExampleSet getReport() {
        ExampleSetCreator creator = getReportingExampleSetCreator();

        // Expects a log entry for each index below numberOfValidations. Each entry's iteration
        // info must be an ExampleWindowIterationInfo, or the cast below fails.
        for (int i = 0; i < numberOfValidations; i++) {
            LogEntry logEntry = logEntries.get(i);
            ExampleWindowIterator.ExampleWindowIterationInfo info = (ExampleWindowIterator.ExampleWindowIterationInfo) logEntry.iterationInfo;

            // general info
            creator.setValue(REPORTING_ITERATION_NUMBER, info.iteration + 1);
            // info about train window
            creator.setValue(REPORTING_TRAIN_WINDOW_START, info.trainStartIndex + 1);
            // Indices are zero-based in the iteration info and reported one-based, so a window
            // ending at the first example shows 1.
            creator.setValue(REPORTING_TRAIN_WINDOW_END, info.trainEndIndex + 1);
            creator.setValue(REPORTING_TRAIN_WINDOW_STATUS, info.trainDropped ? "DROPPED" : "USED");
            // info about test window
            creator.setValue(REPORTING_TEST_WINDOW_START, info.testStartIndex + 1);
            creator.setValue(REPORTING_TEST_WINDOW_END, info.testEndIndex + 1);
            creator.setValue(REPORTING_TEST_WINDOW_END_EFFECTIVE, info.effectiveTestEndIndex + 1);
            creator.setValue(REPORTING_TEST_WINDOW_STATUS, info.testDropped ? "DROPPED" : "USED");

            if (isPerformanceVectorInit()) {
                for (int j = 0; j < performanceNames.length; j++) {
                    // A missing performance vector yields NaN for every criterion, so the row
                    // still has a value in each performance column.
                    creator.setValue(transformedPerformanceNames[j],
                            logEntry.vector == null ? Double.NaN : logEntry.vector.getCriterion(performanceNames[j]).getMikroAverage());
                }
            }

            // Each commit closes one row, so the report holds one row per validation.
            creator.commit();
        }

        return creator.finish();
    }

    /**
     * Creates the log entry row for the reporting example set
     * 
     * @param logEntry
     *            the provided log entry object
     * @return the log entry row to use for the reporting table
     */
    @Override
    public SimpleDataTableRow getSimpleDataRow(LogEntry logEntry) {
        double[] rowValues;
        if (isPerformanceVectorInit()) {
            // The row width is the eight reporting attributes plus one slot per performance name;
            // without an initialised vector only the eight are allocated.
            rowValues = new double[reportingAttributes.size() + performanceNames.length];
        } else {
            rowValues = new double[reportingAttributes.size()];
        }

        ExampleWindowIterator.ExampleWindowIterationInfo info = (ExampleWindowIterator.ExampleWindowIterationInfo) logEntry.iterationInfo;

        // general info
        rowValues[0] = info.iteration + 1;

        // info about train window
        rowValues[1] = info.trainStartIndex + 1;
        rowValues[2] = info.trainEndIndex + 1;
        // Status is encoded numerically as 0 for dropped and 1 for used, mirroring the nominal
        // DROPPED and USED values written by getReport.
        rowValues[3] = info.trainDropped ? 0 : 1;

        // info about test window
        rowValues[4] = info.testStartIndex + 1;
        rowValues[5] = info.testEndIndex + 1;
        rowValues[6] = info.effectiveTestEndIndex + 1;
        rowValues[7] = info.testDropped ? 0 : 1;

        if (isPerformanceVectorInit()) {
            for (int j = 0; j < performanceNames.length; j++) {
                // Performance values start at offset 8, directly after the last reporting
                // attribute at position 7.
                rowValues[j + 8] = logEntry.vector == null ? Double.NaN : logEntry.vector.getCriterion(performanceNames[j]).getMikroAverage();
            }
        }
        return new SimpleDataTableRow(rowValues);
    }
}
