// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.rapidminer.datatable.DataTable;
import com.rapidminer.io.process.XMLImporter;
import com.rapidminer.operator.DebugMode;
import com.rapidminer.operator.IOContainer;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.IOObjectMap;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessRootOperator;
import com.rapidminer.operator.ProcessSetupError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.report.ReportStream;
import com.rapidminer.repository.Entry;
import com.rapidminer.repository.IOObjectEntry;
import com.rapidminer.repository.RepositoryAccessor;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;
import com.rapidminer.tools.XMLException;
import com.rapidminer.tools.container.Pair;

/**
 * A process: a root operator whose subprocess chains operators, the macros, and the results.
 */
public class Process {

	private ProcessRootOperator rootOperator;
	private final MacroHandler macroHandler = new MacroHandler(this);
	private ProcessContext context = new ProcessContext();
	private ProcessLocation processLocation;
	private Operator currentOperator;
	private volatile boolean stopped;
	private DebugMode debugMode = DebugMode.DEBUG_OFF;
	private final List<ProcessSetupListener> setupListeners = new ArrayList<>();
	private final Map<String, DataTable> dataTables = new ConcurrentHashMap<>();
	private final IOObjectMap ioObjectCache = new IOObjectMap();
	private final Map<String, ReportStream> reportStreams = new HashMap<>();
	private RepositoryAccessor repositoryAccessor;
	private boolean omitNullResults = true;
	private volatile boolean paused;

	public Process() {
		setRootOperator(new ProcessRootOperator());
	}

	/** A process read from its XML. */
	public Process(String xml) throws IOException, XMLException {
		setRootOperator(XMLImporter.parseProcess(xml));
		XMLImporter.readContext(xml, context);
	}

	/** A process read from its XML in the process file charset. */
	public Process(InputStream stream) throws IOException, XMLException {
		this(new String(stream.readAllBytes(), XMLImporter.PROCESS_FILE_CHARSET));
	}

	/** Replaces the operators and context by those the XML describes. */
	protected void readProcess(Reader reader) throws IOException, XMLException {
		StringBuilder xml = new StringBuilder();
		char[] buffer = new char[8192];
		for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
			xml.append(buffer, 0, read);
		}
		setRootOperator(XMLImporter.parseProcess(xml.toString()));
		XMLImporter.readContext(xml.toString(), context);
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

	public void setContext(ProcessContext context) {
		this.context = context;
	}

	/** Forgets the defined macros before a run. */
	public void clearMacros() {
		getMacroHandler().clear();
	}

	public RepositoryAccessor getRepositoryAccessor() {
		return repositoryAccessor;
	}

	public void setRepositoryAccessor(RepositoryAccessor repositoryAccessor) {
		this.repositoryAccessor = repositoryAccessor;
	}

	/** Whether the results leave out result ports that got nothing (the default) or hold null there. */
	public void setOmitNullResults(boolean omitNullResults) {
		this.omitNullResults = omitNullResults;
	}

	/** The objects that the process's operators keep under names while it runs. */
	public IOObjectMap getIOObjectCache() {
		return ioObjectCache;
	}

	public void addReportStream(ReportStream stream) {
		reportStreams.put(stream.getName(), stream);
	}

	/** The report of that name, or null. */
	public ReportStream getReportStream(String name) {
		return reportStreams.get(name);
	}

	/** Whether the process has a place it is saved to. */
	public boolean hasSaveDestination() {
		return processLocation != null;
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

	/** Whether the run is halted at a breakpoint. */
	public boolean shouldPause() {
		return paused;
	}

	/** Halts the run at a breakpoint of the operator until it is resumed or stopped. */
	public synchronized void pause(Operator operator, IOContainer container, int breakpointType) {
		paused = true;
		while (paused && !shouldStop()) {
			try {
				wait(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		paused = false;
	}

	/** Lets a halted run go on. */
	public synchronized void resume() {
		paused = false;
		notifyAll();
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
		return run(input, 0, null);
	}

	/** Runs as {@link #run(IOContainer)}; the stand-in logs whatever the verbosity. */
	public IOContainer run(IOContainer input, int logVerbosity) throws OperatorException {
		return run(input, logVerbosity, null);
	}

	/**
	 * Runs as {@link #run(IOContainer)}, starting with the context's macros and then those given.
	 * An input that is not given is read from the context's input location of its index, if any.
	 */
	public IOContainer run(IOContainer input, int logVerbosity, Map<String, String> macros) throws OperatorException {
		stopped = false;
		clearMacros();
		for (Pair<String, String> macro : context.getMacros()) {
			getMacroHandler().addMacro(macro.getFirst(), macro.getSecond());
		}
		if (macros != null) {
			macros.forEach(getMacroHandler()::addMacro);
		}
		List<OutputPort> sources = rootOperator.getSubprocess(0).getInnerSources().getAllPorts();
		for (int i = 0; i < sources.size(); i++) {
			IOObject object = i < input.size() ? input.getElementAt(i) : contextInput(i);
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
			if (sink.getRawData() != null || !omitNullResults) {
				results.add(sink.getRawData());
			}
		}
		return new IOContainer(results);
	}

	private IOObject contextInput(int index) throws OperatorException {
		List<String> locations = context.getInputRepositoryLocations();
		if (index >= locations.size() || locations.get(index) == null || locations.get(index).isEmpty()) {
			return null;
		}
		try {
			Entry entry = RepositoryLocation.getRepositoryLocation(locations.get(index), rootOperator).locateEntry();
			if (!(entry instanceof IOObjectEntry)) {
				throw new OperatorException("No object for input " + (index + 1) + " at " + locations.get(index));
			}
			return ((IOObjectEntry) entry).retrieveData(null);
		} catch (RepositoryException e) {
			throw new OperatorException("Cannot read input " + (index + 1) + " from " + locations.get(index) + ": " + e.getMessage(), e);
		}
	}
}
