// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.rapidminer.MacroHandler;
import com.rapidminer.Process;
import com.rapidminer.ProcessListener;
import com.rapidminer.gui.wizards.ConfigurationListener;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.InputPorts;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.OutputPorts;
import com.rapidminer.operator.ports.PortOwner;
import com.rapidminer.operator.ports.impl.InputPortsImpl;
import com.rapidminer.operator.ports.impl.OutputPortsImpl;
import com.rapidminer.operator.ports.metadata.MDTransformer;
import com.rapidminer.operator.ports.metadata.MetaDataError;
import com.rapidminer.parameter.ParameterHandler;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeEnumeration;
import com.rapidminer.parameter.ParameterTypeList;
import com.rapidminer.parameter.Parameters;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.repository.RepositoryLocation;
import com.rapidminer.tools.AbstractObservable;
import com.rapidminer.tools.LogService;
import com.rapidminer.tools.LoggingHandler;

/**
 * A step of a process: it takes data from its input ports, works on it as its parameters say, and
 * delivers to its output ports.
 */
public abstract class Operator extends AbstractObservable<Operator> implements ParameterHandler, ConfigurationListener {

	private final OperatorDescription description;
	private String name;
	private boolean enabled = true;
	private Parameters parameters;
	private ExecutionUnit enclosingExecutionUnit;
	private OperatorVersion compatibilityLevel;
	private final List<ProcessSetupError> errors = new LinkedList<>();
	private final OperatorProgress progress = new OperatorProgress(this);
	private int applyCount;
	private Process processOfCopy;
	private final Map<String, Value> values = new LinkedHashMap<>();

	private final PortOwner portOwner = new PortOwner() {

		@Override
		public String getName() {
			return Operator.this.getName();
		}

		@Override
		public Operator getOperator() {
			return Operator.this;
		}

		@Override
		public ExecutionUnit getConnectionContext() {
			return getExecutionUnit();
		}
	};

	private final InputPorts inputPorts = new InputPortsImpl(portOwner);
	private final OutputPorts outputPorts = new OutputPortsImpl(portOwner);
	private final MDTransformer transformer = new MDTransformer();

	public Operator(OperatorDescription description) {
		this.description = description;
		this.name = description == null ? getClass().getSimpleName() : description.getName();
	}

	public OperatorDescription getOperatorDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	// ports and metadata

	public InputPorts getInputPorts() {
		return inputPorts;
	}

	public OutputPorts getOutputPorts() {
		return outputPorts;
	}

	public PortOwner getPortOwner() {
		return portOwner;
	}

	/** The handler of this operator's parameters: the operator itself. */
	public ParameterHandler getParameterHandler() {
		return this;
	}

	public MDTransformer getTransformer() {
		return transformer;
	}

	/** Checks the input preconditions and runs the metadata rules. */
	public void transformMetaData() {
		clearErrorList();
		for (InputPort port : inputPorts.getAllPorts()) {
			port.clear(com.rapidminer.operator.ports.Port.CLEAR_META_DATA_ERRORS);
			port.checkPreconditions();
		}
		for (OutputPort port : outputPorts.getAllPorts()) {
			port.clear(com.rapidminer.operator.ports.Port.CLEAR_META_DATA_ERRORS);
		}
		try {
			transformer.transformMetaData();
		} catch (RuntimeException e) {
			addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, portOwner, "exception_transforming_metadata", e.toString()));
		}
	}

	public void addError(ProcessSetupError error) {
		errors.add(error);
	}

	public void clearErrorList() {
		errors.clear();
	}

	/** The operator's own setup errors and those at its ports. */
	public List<ProcessSetupError> getErrorList() {
		List<ProcessSetupError> result = new ArrayList<>(errors);
		for (InputPort port : inputPorts.getAllPorts()) {
			for (MetaDataError error : port.getErrors()) {
				result.add(error);
			}
		}
		for (OutputPort port : outputPorts.getAllPorts()) {
			result.addAll(port.getErrors());
		}
		return result;
	}

	// process structure

	public ExecutionUnit getExecutionUnit() {
		return enclosingExecutionUnit;
	}

	void setEnclosingProcess(ExecutionUnit executionUnit) {
		this.enclosingExecutionUnit = executionUnit;
	}

	public OperatorChain getParent() {
		return enclosingExecutionUnit == null ? null : enclosingExecutionUnit.getEnclosingOperator();
	}

	/** The process this operator belongs to (for a copy, that of its original), or null. */
	public Process getProcess() {
		OperatorChain parent = getParent();
		return parent == null ? processOfCopy : parent.getProcess();
	}

	/**
	 * A working copy under the name: the same class, parameters and, for a chain, copies of the
	 * inner operators with their connections. It belongs to no subprocess, but to this operator's
	 * process.
	 */
	public Operator cloneOperator(String name, boolean forParallelExecution) {
		Operator clone;
		try {
			clone = description.createOperatorInstance();
		} catch (OperatorCreationException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		clone.setName(name);
		clone.enabled = enabled;
		clone.compatibilityLevel = compatibilityLevel;
		Parameters own = getParameters();
		for (String key : own.getKeys()) {
			clone.setParameter(key, own.getParameterOrNull(key));
		}
		clone.processOfCopy = getProcess();
		if (this instanceof OperatorChain) {
			for (int i = 0; i < ((OperatorChain) this).getNumberOfSubprocesses(); i++) {
				((OperatorChain) this).getSubprocess(i).copyInto(((OperatorChain) clone).getSubprocess(i), forParallelExecution);
			}
		}
		return clone;
	}

	public ProcessRootOperator getRoot() {
		OperatorChain parent = getParent();
		return parent == null ? null : parent.getRoot();
	}

	// execution

	/** Does the operator's work. */
	public void doWork() throws OperatorException {
	}

	/**
	 * Runs the operator in its process: checks for a stop, then does its work, telling the process
	 * listeners before and after.
	 */
	public void execute() throws OperatorException {
		if (!enabled) {
			return;
		}
		checkForStop();
		applyCount++;
		Process process = getProcess();
		if (process != null) {
			process.setCurrentOperator(this);
		}
		List<ProcessListener> listeners = process == null ? List.of() : process.getRootOperator().getProcessListeners();
		listeners.forEach(listener -> listener.processStartedOperator(process, this));
		doWork();
		listeners.forEach(listener -> listener.processFinishedOperator(process, this));
	}

	public int getApplyCount() {
		return applyCount;
	}

	/** Sets how often the operator counts as run before, as for a copy that stands for a later run. */
	public void setApplyCount(int applyCount) {
		this.applyCount = applyCount;
	}

	/** Called once per iteration by operators that loop; checks for a stop. */
	public void inApplyLoop() throws ProcessStoppedException {
		checkForStop();
	}

	/** Whether the process halts at this operator; the stand-in has no debugger, so it never does. */
	public boolean hasBreakpoint() {
		return false;
	}

	/** Throws when the process was asked to stop. */
	public void checkForStop() throws ProcessStoppedException {
		Process process = getProcess();
		if (process != null && process.shouldStop()) {
			throw new ProcessStoppedException(this);
		}
	}

	public OperatorProgress getProgress() {
		return progress;
	}

	public OperatorVersion getCompatibilityLevel() {
		return compatibilityLevel == null ? new OperatorVersion(99, 0, 0) : compatibilityLevel;
	}

	public void setCompatibilityLevel(OperatorVersion compatibilityLevel) {
		this.compatibilityLevel = compatibilityLevel;
	}

	public OperatorVersion[] getIncompatibleVersionChanges() {
		return new OperatorVersion[0];
	}

	public Logger getLogger() {
		return LogService.getRoot();
	}

	public void log(String message) {
		getLogger().log(Level.INFO, getName() + ": " + message);
	}

	/** Where the operator writes its log messages. */
	public LoggingHandler getLog() {
		return new LoggingHandler() {

			@Override
			public void logWarning(String message) {
				Operator.this.logWarning(message);
			}
		};
	}

	public void logWarning(String message) {
		getLogger().log(Level.WARNING, getName() + ": " + message);
	}

	// parameters

	@Override
	public List<ParameterType> getParameterTypes() {
		return new LinkedList<>();
	}

	@Override
	public Parameters getParameters() {
		if (parameters == null) {
			parameters = new Parameters(getParameterTypes());
		}
		return parameters;
	}

	@Override
	public void setParameters(Parameters parameters) {
		this.parameters = parameters;
	}

	@Override
	public ParameterType getParameterType(String key) {
		for (ParameterType type : getParameterTypes()) {
			if (type.getKey().equals(key)) {
				return type;
			}
		}
		return null;
	}

	@Override
	public void setParameter(String key, String value) {
		getParameters().setParameter(key, value);
	}

	@Override
	public void setListParameter(String key, List<String[]> list) {
		setParameter(key, ParameterTypeList.transformList2String(list));
	}

	/**
	 * The value set, or else the default, with macros resolved; null for an unset optional
	 * parameter.
	 */
	@Override
	public String getParameter(String key) throws UndefinedParameterError {
		String value = getParameters().getParameterOrNull(key);
		ParameterType type = getParameterType(key);
		if (value == null && type != null) {
			value = type.getDefaultValueAsString();
			if (value == null && !type.isOptional()) {
				throw new UndefinedParameterError(key, this);
			}
		}
		if (value == null) {
			return null;
		}
		Process process = getProcess();
		return process == null ? MacroHandler.resolveOperatorMacros(value, this) : process.getMacroHandler().resolveMacros(value, this);
	}

	@Override
	public boolean isParameterSet(String key) throws UndefinedParameterError {
		return getParameter(key) != null;
	}

	@Override
	public String getParameterAsString(String key) throws UndefinedParameterError {
		return getParameter(key);
	}

	@Override
	public int getParameterAsInt(String key) throws UndefinedParameterError {
		String value = getParameter(key);
		ParameterType type = getParameterType(key);
		if (type instanceof ParameterTypeCategory) {
			int index = ((ParameterTypeCategory) type).getIndex(value);
			if (index < 0) {
				throw new UndefinedParameterError(key, this);
			}
			return index;
		}
		return (int) parseNumber(key, value);
	}

	@Override
	public long getParameterAsLong(String key) throws UndefinedParameterError {
		return (long) parseNumber(key, getParameter(key));
	}

	@Override
	public double getParameterAsDouble(String key) throws UndefinedParameterError {
		return parseNumber(key, getParameter(key));
	}

	private double parseNumber(String key, String value) throws UndefinedParameterError {
		if (value == null) {
			throw new UndefinedParameterError(key, this);
		}
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			throw new UndefinedParameterError(key, this);
		}
	}

	@Override
	public boolean getParameterAsBoolean(String key) {
		try {
			return Boolean.parseBoolean(getParameter(key));
		} catch (UndefinedParameterError e) {
			return false;
		}
	}

	@Override
	public List<String[]> getParameterList(String key) throws UndefinedParameterError {
		return ParameterTypeList.transformString2List(getParameter(key));
	}

	/** The repository location the parameter names, resolved against the process; null when unset. */
	public RepositoryLocation getParameterAsRepositoryLocation(String key) throws UserError {
		String value = getParameterAsString(key);
		return value == null ? null : RepositoryLocation.getRepositoryLocation(value, this);
	}

	// values and registration

	/** Offers a value under its key. */
	public void addValue(Value value) {
		values.put(value.getKey(), value);
	}

	/** The value offered under the key, or null. */
	public Value getValue(String key) {
		return values.get(key);
	}

	/** Called when the operator becomes part of the process. */
	protected void registerOperator(Process process) {
	}

	// breakpoints and XML

	public static final int BREAKPOINT_BEFORE = 0;
	public static final int BREAKPOINT_AFTER = 1;

	private final boolean[] breakpoints = new boolean[2];

	/** Whether a breakpoint is set at the position, {@link #BREAKPOINT_BEFORE} or {@link #BREAKPOINT_AFTER}. */
	public boolean hasBreakpoint(int position) {
		return breakpoints[position];
	}

	/**
	 * The operator and, for a chain, the operators inside as lines of text, each level indented by
	 * the given number of spaces more; the marked operator's line starts with the mark.
	 */
	public List<String> createProcessTreeList(int indent, String selfPrefix, String childPrefix, Operator markOperator, String mark) {
		List<String> lines = new ArrayList<>();
		lines.add((this == markOperator ? mark : "") + selfPrefix + getName() + " (" + description.getName() + ")");
		if (this instanceof OperatorChain) {
			String deeper = childPrefix + " ".repeat(indent);
			for (ExecutionUnit unit : ((OperatorChain) this).getSubprocesses()) {
				for (Operator operator : unit.getOperators()) {
					lines.addAll(operator.createProcessTreeList(indent, deeper, deeper, markOperator, mark));
				}
			}
		}
		return lines;
	}

	/** Sets a breakpoint before or after the operator; the stand-in only keeps it in the XML. */
	public void setBreakpoint(int position, boolean on) {
		breakpoints[position] = on;
	}

	/**
	 * The operator as process XML, as {@link com.rapidminer.io.process.XMLImporter} reads it: its
	 * parameters (only those set, if hideDefault), breakpoints and, for a chain, the subprocesses
	 * with their connections. The stand-in keeps no GUI data, so the second flag changes nothing.
	 */
	public String getXML(boolean hideDefault, boolean onlyCoreElements) {
		StringBuilder xml = new StringBuilder("<operator activated=\"" + enabled + "\" class=\"" + escape(description.getKey()) + "\" name=\"" + escape(name) + "\"");
		if (breakpoints[BREAKPOINT_BEFORE] || breakpoints[BREAKPOINT_AFTER]) {
			xml.append(" breakpoints=\"").append(breakpoints[BREAKPOINT_BEFORE] ? (breakpoints[BREAKPOINT_AFTER] ? "before,after" : "before") : "after").append('"');
		}
		xml.append(">\n");
		for (ParameterType type : getParameterTypes()) {
			String key = escape(type.getKey());
			String value = hideDefault ? getParameters().getParameterOrNull(type.getKey()) : getParameters().getParameter(type.getKey());
			if (value == null) {
				continue;
			}
			if (type instanceof ParameterTypeList) {
				xml.append("<list key=\"").append(key).append("\">\n");
				for (String[] entry : ParameterTypeList.transformString2List(value)) {
					xml.append("<parameter key=\"").append(escape(entry[0])).append("\" value=\"").append(escape(entry[1])).append("\"/>\n");
				}
				xml.append("</list>\n");
			} else if (type instanceof ParameterTypeEnumeration) {
				xml.append("<enumeration key=\"").append(key).append("\">\n");
				for (String entry : ParameterTypeEnumeration.transformString2Enumeration(value)) {
					xml.append("<parameter key=\"").append(key).append("\" value=\"").append(escape(entry)).append("\"/>\n");
				}
				xml.append("</enumeration>\n");
			} else {
				xml.append("<parameter key=\"").append(key).append("\" value=\"").append(escape(value)).append("\"/>\n");
			}
		}
		if (this instanceof OperatorChain) {
			for (ExecutionUnit unit : ((OperatorChain) this).getSubprocesses()) {
				xml.append("<process>\n");
				List<OutputPort> sources = new ArrayList<>(unit.getInnerSources().getAllPorts());
				for (Operator operator : unit.getOperators()) {
					xml.append(operator.getXML(hideDefault, onlyCoreElements));
					sources.addAll(operator.getOutputPorts().getAllPorts());
				}
				for (OutputPort source : sources) {
					InputPort destination = source.getDestination();
					if (destination != null) {
						xml.append("<connect");
						if (source.getPorts() != unit.getInnerSources()) {
							xml.append(" from_op=\"").append(escape(source.getPorts().getOwner().getOperator().getName())).append('"');
						}
						xml.append(" from_port=\"").append(escape(source.getName())).append('"');
						if (destination.getPorts() != unit.getInnerSinks()) {
							xml.append(" to_op=\"").append(escape(destination.getPorts().getOwner().getOperator().getName())).append('"');
						}
						xml.append(" to_port=\"").append(escape(destination.getName())).append("\"/>\n");
					}
				}
				xml.append("</process>\n");
			}
		}
		return xml.append("</operator>\n").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "&#10;");
	}

	@Override
	public String toString() {
		return getName();
	}
}
