// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.rapidminer.datatable.DataTable;
import com.rapidminer.io.process.XMLImporter;
import com.rapidminer.operator.DebugMode;
import com.rapidminer.operator.IOContainer;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessRootOperator;
import com.rapidminer.operator.ProcessSetupError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.repository.RepositoryAccessor;
import com.rapidminer.repository.RepositoryLocation;
import com.rapidminer.tools.XMLException;

/**
 * A process: a root operator whose subprocess chains operators, the macros, and the results.
 */
public class Process {

	private ProcessRootOperator rootOperator;
	private final MacroHandler macroHandler = new MacroHandler(this);
	private final ProcessContext context = new ProcessContext();
	private ProcessLocation processLocation;
	private Operator currentOperator;
	private volatile boolean stopped;
	private DebugMode debugMode = DebugMode.DEBUG_OFF;
	private final List<ProcessSetupListener> setupListeners = new ArrayList<>();
	private final Map<String, DataTable> dataTables = new ConcurrentHashMap<>();
	private RepositoryAccessor repositoryAccessor;

	public Process() {
		setRootOperator(new ProcessRootOperator());
	}

	/** A process read from its XML. */
	public Process(String xml) throws IOException, XMLException {
		setRootOperator(XMLImporter.parseProcess(xml));
	}

	public Process(File file) throws IOException, XMLException {
		this(new FileProcessLocation(file).getRawXML());
		this.processLocation = new FileProcessLocation(file);
	}

	private void setRootOperator(ProcessRootOperator root) {
		this.rootOperator = root;
		root.setProcess(this);
	}

	public DebugMode getDebugMode() {
		return debugMode;
	}

	public void setDebugMode(DebugMode debugMode) {
		this.debugMode = debugMode;
	}

	public ProcessRootOperator getRootOperator() {
		return rootOperator;
	}

	public MacroHandler getMacroHandler() {
		return macroHandler;
	}

	public ProcessContext getContext() {
		return context;
	}

	public ProcessLocation getProcessLocation() {
		return processLocation;
	}

	public void setProcessLocation(ProcessLocation processLocation) {
		this.processLocation = processLocation;
	}

	/** Where the process is stored in a repository, or null when it is not. */
	public RepositoryLocation getRepositoryLocation() {
		return processLocation instanceof RepositoryProcessLocation ? ((RepositoryProcessLocation) processLocation).getRepositoryLocation() : null;
	}

	public void addProcessSetupListener(ProcessSetupListener listener) {
		setupListeners.add(listener);
	}

	/** Tells the listeners that the execution order of the subprocess changed. */
	public void fireExecutionOrderChanged(com.rapidminer.operator.ExecutionUnit unit) {
		for (ProcessSetupListener listener : new ArrayList<>(setupListeners)) {
			listener.executionOrderChanged(unit);
		}
	}

	/** The operator of that name, or null. */
	public Operator getOperator(String name) {
		for (Operator operator : getAllOperators()) {
			if (operator.getName().equals(name)) {
				return operator;
			}
		}
		return null;
	}

	public List<Operator> getAllOperators() {
		List<Operator> operators = new ArrayList<>();
		operators.add(rootOperator);
		operators.addAll(rootOperator.getAllInnerOperators());
		return operators;
	}

	public Operator getCurrentOperator() {
		return currentOperator;
	}

	public void setCurrentOperator(Operator operator) {
		this.currentOperator = operator;
	}

	/** Keeps the table under its name, in place of an earlier one of that name. */
	public void addDataTable(DataTable table) {
		dataTables.put(table.getName(), table);
	}

	/** The table of that name, or null. */
	public DataTable getDataTable(String name) {
		return dataTables.get(name);
	}

	public void stop() {
		stopped = true;
	}

	public boolean shouldStop() {
		return stopped;
	}

	/** Runs every operator's metadata rules once and returns the setup errors found. */
	public List<ProcessSetupError> checkProcess() {
		rootOperator.transformMetaData();
		List<ProcessSetupError> errors = new ArrayList<>();
		for (Operator operator : getAllOperators()) {
			errors.addAll(operator.getErrorList());
		}
		return errors;
	}

	public IOContainer run() throws OperatorException {
		return run(new IOContainer());
	}

	/**
	 * Runs the process with the given inputs at the root's inner sources and returns what reached
	 * the result ports. Setup errors are printed first but do not stop the run. The root operator's
	 * process listeners are told when the run starts and ends.
	 */
	public IOContainer run(IOContainer input) throws OperatorException {
		stopped = false;
		macroHandler.clear();
		List<OutputPort> sources = rootOperator.getSubprocess(0).getInnerSources().getAllPorts();
		for (int i = 0; i < sources.size(); i++) {
			IOObject object = i < input.size() ? input.getElementAt(i) : null;
			sources.get(i).deliver(object);
			sources.get(i).deliverMD(object == null ? null : MetaData.forIOObject(object));
		}
		for (ProcessSetupError error : checkProcess()) {
			System.err.println("Setup " + error.getSeverity() + " (" + error.getOwner().getName() + "): " + error.getMessage());
		}
		rootOperator.getProcessListeners().forEach(listener -> listener.processStarts(this));
		try {
			rootOperator.execute();
		} finally {
			rootOperator.getProcessListeners().forEach(listener -> listener.processEnded(this));
		}
		List<IOObject> results = new ArrayList<>();
		for (InputPort sink : rootOperator.getSubprocess(0).getInnerSinks().getAllPorts()) {
			if (sink.getRawData() != null) {
				results.add(sink.getRawData());
			}
		}
		return new IOContainer(results);
	}

	/** On whose behalf the process accesses repositories; null for the user running it. */
	public RepositoryAccessor getRepositoryAccessor() {
		return repositoryAccessor;
	}

	public void setRepositoryAccessor(RepositoryAccessor repositoryAccessor) {
		this.repositoryAccessor = repositoryAccessor;
	}
}
