// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.rapidminer.MacroHandler;
import com.rapidminer.Process;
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
import com.rapidminer.parameter.ParameterTypeList;
import com.rapidminer.parameter.Parameters;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.tools.AbstractObservable;
import com.rapidminer.tools.LogService;

/**
 * A step of a process: it takes data from its input ports, works on it as its parameters say, and
 * delivers to its output ports.
 */
public abstract class Operator extends AbstractObservable<Operator> implements ParameterHandler {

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
	private final List<ValueDouble> values = new ArrayList<>();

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

	/** The operator's own setup errors and those at its input ports. */
	public List<ProcessSetupError> getErrorList() {
		List<ProcessSetupError> result = new ArrayList<>(errors);
		for (InputPort port : inputPorts.getAllPorts()) {
			for (MetaDataError error : port.getErrors()) {
				result.add(error);
			}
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

	/** Runs the operator in its process: checks for a stop, then does its work. */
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
		doWork();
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

	/** Offers a number for logging. */
	public void addValue(ValueDouble value) {
		values.add(value);
	}

	/** The logging value of that key, or null. */
	public ValueDouble getValue(String key) {
		return values.stream().filter(value -> value.getKey().equals(key)).findFirst().orElse(null);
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

	@Override
	public String toString() {
		return getName();
	}
}
