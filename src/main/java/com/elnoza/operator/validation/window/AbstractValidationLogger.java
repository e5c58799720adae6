package com.elnoza.operator.validation.window;

import com.elnoza.operator.validation.SlidingWindowValidationOperator;
import com.elnoza.tools.ExampleSetCreator;
import com.rapidminer.datatable.DataTable;
import com.rapidminer.datatable.DataTableNaturalSortProvider;
import com.rapidminer.datatable.SimpleDataTable;
import com.rapidminer.datatable.SimpleDataTableRow;
import com.rapidminer.datatable.SortedDataTableView;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.performance.PerformanceVector;
import com.rapidminer.tools.Ontology;

import java.util.ArrayList;
import java.util.Map;

/**
 * This abstract validation logger acts as a reporting class for the various validation operators.
 * It assumes that each run handled by the operator is represented by a {@link LogEntry} instance.
 */
public abstract class AbstractValidationLogger {

    /**
     * Holds data about an iteration of a sliding window validation together with the resulting
     * {@link PerformanceVector}, i.e. the performance of the model trained during this iteration.
     */
    protected static class LogEntry {

        public final WindowIterator.IterationInfo iterationInfo;
        public final PerformanceVector vector;

        /**
         * vector is null for skipped iterations.
         */
        public LogEntry(WindowIterator.IterationInfo iterationInfo, PerformanceVector vector) {
            this.iterationInfo = iterationInfo;
            this.vector = vector;
        }
    }

    protected final ArrayList<LogEntry> logEntries;
    protected final int numberOfValidations;
    private boolean enableDataTableLogging = false;
    private com.rapidminer.Process process;
    private String datatableName = null;

    private boolean isPerformanceInit = false;
    protected String[] performanceNames, transformedPerformanceNames;
    protected int[] performanceTypes;

    public AbstractValidationLogger(int numberOfValidations) {
        // Skipped iterations are logged as entries too; the list grows past this capacity if
        // needed.
        this.logEntries = new ArrayList<>(numberOfValidations);
        this.numberOfValidations = numberOfValidations;
    }

    public abstract Map<String, Integer> getDefaultReportingAttributes();

    public abstract ExampleSet getReport();

    protected abstract SimpleDataTableRow getSimpleDataRow(LogEntry logEntry);

    public boolean isPerformanceVectorInit() {
        return isPerformanceInit;
    }

    /**
     * The three arrays stay index-aligned, and every performance column is typed REAL.
     */
    public void initPerformanceVector(PerformanceVector vector) {
        final String[] criteriaNames = vector.getCriteriaNames();
        performanceNames = new String[criteriaNames.length];
        transformedPerformanceNames = new String[criteriaNames.length];
        performanceTypes = new int[criteriaNames.length];
        int i = 0;
        for (String name : criteriaNames) {
            performanceNames[i] = name;
            transformedPerformanceNames[i] = transformPerformanceNameToUpperCase((name));
            performanceTypes[i++] = Ontology.REAL;
        }
        isPerformanceInit = true;
    }

    public String[] getAttributeNames() {
        Map<String, Integer> reportingAttributeNames = getDefaultReportingAttributes();
        int reportingAttributesSize = reportingAttributeNames.size();
        String[] attributeNames;
        if (isPerformanceVectorInit()) {
            attributeNames = new String[reportingAttributesSize + performanceNames.length];
            // Column order follows the map's key iteration order, so getDefaultReportingAttributes
            // must return an ordered map matching the values getSimpleDataRow writes.
            System.arraycopy(reportingAttributeNames.keySet().toArray(new String[0]), 0, attributeNames, 0, reportingAttributesSize);
            System.arraycopy(transformedPerformanceNames, 0, attributeNames, reportingAttributesSize, transformedPerformanceNames.length);
        } else {
            attributeNames = new String[reportingAttributesSize];
            System.arraycopy(reportingAttributeNames.keySet().toArray(new String[0]), 0, attributeNames, 0, reportingAttributesSize);
        }
        return attributeNames;
    }

    /**
     * Adds the results of a single iteration to the logger.
     * <p>
     * When this method is called for the first time, the performance names are initialized from
     * the given {@link PerformanceVector}.
     *
     * @param windowInfo
     *            the {@link com.elnoza.operator.validation.window.WindowIterator.IterationInfo iteration info} of the iteration during which the model was trained
     * @param vector
     *            the resulting {@link PerformanceVector}
     */
    public synchronized void report(WindowIterator.IterationInfo windowInfo, PerformanceVector vector) {
        // The first reported vector fixes the performance columns for all later entries. An
        // already registered data table is rebuilt with these extra columns.
        if (isPerformanceInit == false) {
            initPerformanceVector(vector);
            if (enableDataTableLogging) {
                refreshDataTableArguments();
            }
        }
        LogEntry logEntry = new LogEntry(windowInfo, vector);
        logEntries.add(logEntry);
        addEntryToDataTable(logEntry);
    }

    /**
     * Adds an entry to the log when the current iteration was dropped due to insufficient training
     * or test examples
     *
     * @param windowInfo
     *            the {@link com.elnoza.operator.validation.window.WindowIterator.IterationInfo iteration info} of the iteration during which the model was trained
     * @param trainSkipped
     *            whether or not training was skipped
     * @param testSkipped
     *            whether or not testing was skipped
     */
    public void reportSkip(WindowIterator.IterationInfo windowInfo, boolean trainSkipped, boolean testSkipped) {
        // The flags are written into the given info object, so the caller's instance changes too.
        windowInfo.trainDropped = trainSkipped;
        windowInfo.testDropped = testSkipped;
        // Skipped iterations carry no performance vector, so getSimpleDataRow must accept a null
        // vector.
        LogEntry logEntry = new LogEntry(windowInfo, null);
        logEntries.add(logEntry);
        addEntryToDataTable(logEntry);
    }

    public void enableDataTableLogging(SlidingWindowValidationOperator operator) {
        this.enableDataTableLogging = true;
        datatableName = "Log::" + operator.getName();
        process = operator.getProcess();
        // Entries reported before this call never reach the table. If performance names are
        // already set, getAttributeNames includes them here and no refresh follows.
        process.addDataTable(new SortedDataTableView(getSimpleDataTable(datatableName), new DataTableNaturalSortProvider(0, true)));
    }

    /**
     * Gives an {@link ExampleSetCreator} that fits the specifications of the given attribute names
     * and performance vectors.
     */
    protected ExampleSetCreator getReportingExampleSetCreator() {
        ExampleSetCreator creator = new ExampleSetCreator(getDefaultReportingAttributes());
        if (isPerformanceVectorInit()) {
            // If extending fails, the report is built without performance columns instead of
            // failing.
            try {
                creator = creator.getExtendedInstance(transformedPerformanceNames, performanceTypes);
            } catch (OperatorException e) {
                // keep the creator without performance attributes
            }
        }

        return creator;
    }

    protected DataTable getSimpleDataTable(String name) {
        return new SimpleDataTable(name, getAttributeNames());
    }

    private void addEntryToDataTable(LogEntry logEntry) {
        if (enableDataTableLogging) {
            DataTable table = process.getDataTable(datatableName);
            table.add(new SimpleDataTableRow(getSimpleDataRow(logEntry)));
        }
    }

    private DataTable refreshDataTableArguments() {
        DataTable old = process.getDataTable(datatableName);
        DataTable table = getSimpleDataTable(datatableName);
        process.addDataTable(new SortedDataTableView(table, new DataTableNaturalSortProvider(0, true)));
        // Rows logged before the first performance vector arrived are copied into wider rows, and
        // their new performance columns stay 0.0. For example, a row with 5 reporting values and 3
        // criteria becomes 8 doubles, the last three 0.0.
        old.forEach(dataRow -> {
            double[] data = new double[getAttributeNames().length];
            for (int i = 0; i < dataRow.getNumberOfValues(); i++) {
                data[i] = dataRow.getValue(i);
            }
            table.add(new SimpleDataTableRow(data));
        });
        return table;
    }

    /**
     * transforms snake case names into upper case names. e.g: area_under_curve will be transformed
     * into AreaUnderCurve
     * 
     * @param name
     * @return the given name in upper camel case
     */
    protected static String transformPerformanceNameToUpperCase(String name) {
        // Split drops trailing empty strings, so "auc_" becomes "Auc". A leading or doubled
        // underscore, or an empty name, makes substring throw.
        if (name.contains("_")) {
            String[] splits = name.split("_");
            StringBuilder builder = new StringBuilder();
            for (String split : splits) {
                builder.append(split.substring(0, 1).toUpperCase());
                builder.append(split.substring(1));
            }
            return builder.toString();
        } else {
            // Without underscores only the first letter changes, e.g. "accuracy" becomes
            // "Accuracy".
            return name.substring(0, 1).toUpperCase() + name.substring(1);
        }
    }
}
