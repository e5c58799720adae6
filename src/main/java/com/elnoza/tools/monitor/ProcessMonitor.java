/*
 * Collects per-operator statistics while a process runs and shows them as a result table once the
 * process ends. Operators are keyed by name: each start adds one execution, and elapsed
 * milliseconds go to whichever operator is running. A stack of paused enclosing operators keeps
 * the timed runtimes exclusive of nested children. processStarts clears all state, and operator
 * events are ignored until it has run. getResults turns the two maps into an example set with one
 * row per operator.
 */
package com.elnoza.tools.monitor;

import com.elnoza.tools.ExampleSetCreator;
import com.rapidminer.Process;
import com.rapidminer.ProcessListener;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.gui.RapidMinerGUI;
import com.rapidminer.gui.processeditor.ExtendedProcessEditor;
import com.rapidminer.operator.Operator;
import com.rapidminer.tools.Ontology;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * <p>
 * This class implements the {@link ExtendedProcessEditor} as well as the {@link ProcessListener}
 * and reports for each used operator the individual number of executions and the total runtime. Use
 * {@link #register()} for registering this monitor as a listener. See {@link #unregister()} to do
 * the opposite.
 * </p>
 *
 */
public class ProcessMonitor implements ExtendedProcessEditor, ProcessListener {
	/**
	 * Numbers each result set's source label and grows on every getResults call, so repeated runs
	 * get distinct titles.
	 */
	private int counter = 1;
	/**
	 * Set only by processStarts and cleared by unregister; it gates both operator callbacks and
	 * hasResults.
	 */
	private boolean wasStarted = false;
	private Process process;
	private Operator currentOperator = null;
	private long currentOperatorStartTime = 0;
	/**
	 * Holds the enclosing operators whose timing is paused while a nested operator runs.
	 */
	private LinkedList<Operator> operatorStack = new LinkedList<Operator>();
	private Map<String, Long> operatorRuntimes = new TreeMap<String, Long>();
	private Map<String, Integer> operatorExecutions = new TreeMap<String, Integer>();

	public void register() {
		RapidMinerGUI.getMainFrame().addExtendedProcessEditor(this);
		RapidMinerGUI.getMainFrame().getProcess().getRootOperator().addProcessListener(this);
	}

	public void unregister() {
		RapidMinerGUI.getMainFrame().removeExtendedProcessEditor(this);
		RapidMinerGUI.getMainFrame().getProcess().getRootOperator().removeProcessListener(this);
		wasStarted = false;
	}

	@Override
	public void processChanged(Process process) {
		// The listener moves only when a different process object arrives, so repeated
		// notifications for the same process add no duplicate listener.
		if (this.process != process) {
			if (this.process != null)
				this.process.getRootOperator().removeProcessListener(this);
			this.process = process;
			if (process != null)
				process.getRootOperator().addProcessListener(this);
		}
	}

	@Override
	public void setSelection(List<Operator> selection) {

	}

	@Override
	public void processUpdated(Process process) {

	}

	@Override
	public void processViewChanged(Process process) {

	}

	@Override
	public void processStarts(Process process) {
		currentOperator = null;
		operatorStack.clear();
		operatorRuntimes.clear();
		operatorExecutions.clear();
		wasStarted = true;
	}

	@Override
	public void processStartedOperator(Process process, Operator op) {
		if (wasStarted) {
			Integer totalExecutions = operatorExecutions.get(op.getName());
			if (totalExecutions == null)
				totalExecutions = 0;
			operatorExecutions.put(op.getName(), ++totalExecutions);

			long currentTimeMillis = System.currentTimeMillis();
			// The running parent is charged its time up to now and pushed, so its runtime excludes
			// the child's time.
			if (currentOperator != null) {
				Long totalRuntime = operatorRuntimes.get(currentOperator.getName());
				if (totalRuntime == null)
					totalRuntime = 0L;
				totalRuntime += (currentTimeMillis - currentOperatorStartTime);
				operatorRuntimes.put(currentOperator.getName(), totalRuntime);

				operatorStack.push(currentOperator);
			}
			currentOperator = op;
			currentOperatorStartTime = currentTimeMillis;
		}
	}

	@Override
	public void processFinishedOperator(Process process, Operator op) {
		if (wasStarted) {
			long currentTimeMillis = System.currentTimeMillis();
			Long totalRuntime = operatorRuntimes.get(op.getName());
			if (totalRuntime == null)
				totalRuntime = 0L;
			// Example: parent starts at 0, child starts at 40 and ends at 100; the parent gets 40,
			// the child 60, and the parent's clock resumes at 100.
			totalRuntime += (currentTimeMillis - currentOperatorStartTime);
			operatorRuntimes.put(op.getName(), totalRuntime);

			// An empty stack means the outermost timed operator has finished.
			if (operatorStack.size() > 0) {
				currentOperator = operatorStack.pop();
				currentOperatorStartTime = currentTimeMillis;
			} else
				currentOperator = null;
		}
	}

	@Override
	public void processEnded(Process process) {
		ExampleSet results = getResults();
		RapidMinerGUI.getMainFrame().getResultDisplay().showResult(results);
	}

	public boolean hasResults() {
		return !operatorRuntimes.isEmpty() && wasStarted;
	}

	public ExampleSet getResults() {
		ExampleSetCreator creator = new ExampleSetCreator(new String[] { "OperatorName", "Executions", "TotalRuntime", "AverageRuntime" },
				new int[] { Ontology.POLYNOMINAL, Ontology.INTEGER, Ontology.INTEGER, Ontology.REAL });
		// Both maps are TreeMaps, so rows come out sorted by operator name.
		for (Map.Entry<String, Long> entry : operatorRuntimes.entrySet()) {
			creator.setValue("OperatorName", entry.getKey());
			Integer executionCount = operatorExecutions.get(entry.getKey());
			creator.setValue("Executions", executionCount.intValue());
			Long runtime = entry.getValue();

			creator.setValue("TotalRuntime", runtime.longValue());
			// Example: 300 ms over 3 executions gives an average of 100.0.
			creator.setValue("AverageRuntime", ((double) runtime.longValue()) / executionCount.intValue());
			creator.commit();
		}
		ExampleSet resultSet = creator.finish();
		resultSet.setSource("Process Execution Performance Data (" + (counter++) + ")");
		return resultSet;
	}
}
