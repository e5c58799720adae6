/*
 * Loads a process stored in the repository and runs it as an anonymous child of the current
 * process. The objects from the numbered input ports, together with a macro map, become the
 * child's input, and its results are delivered in order to the numbered output ports. After a run,
 * the input and macros are kept as debug state, which `getDebugInputs` and `getDebugMacros` hand
 * out to the debugging wizard. This state is held strongly after an error or when a breakpoint is
 * set, only through soft references otherwise, and not at all in headless mode. A separate
 * "through" port pair forwards one optional object untouched.
 */
package com.elnoza.operator.process;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.OrderedPortOperator;
import com.elnoza.process.AnonymousProcess;
import com.elnoza.repository.RepositoryAccessSynchronizationService;
import com.rapidminer.RapidMiner;
import com.rapidminer.RepositoryProcessLocation;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.IOContainer;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.InputPortExtender;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.OutputPortExtender;
import com.rapidminer.operator.ports.Ports;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeConfiguration;
import com.rapidminer.parameter.ParameterTypeList;
import com.rapidminer.parameter.ParameterTypeRepositoryLocation;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.repository.Entry;
import com.rapidminer.repository.ProcessEntry;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;
import com.rapidminer.tools.XMLException;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Executes a subprocess stored in the repository. This operator additionally allows to pass on
 * macros to the child process.
 * 
 *
 */
public class ExecuteProcessOperator extends OrderedPortOperator implements DebuggableProcessExecutor {

	public static final String PARAMETER_PROCESS_LOCATION = "process_location";
	public static final String PARAMETER_OPEN_PROCESS = "open_process";
	public static final String PARAMETER_DEBUG_PROCESS = "debug_process";
	public static final String PARAMETER_CREATE_SPECIFICATIONS = "create_process_specifications";
	public static final String PARAMETER_ALLOW_GRACIOUS_STOP = "allow_gracious_stop";
	public static final String PARAMETER_INHERIT_MACROS = "inherit_macros";
	public static final String PARAMETER_INHERIT_PROCESS_LOCATION = "inherit_location";
	public static final String PARAMETER_COPY_MACROS = "copy_macros";
	public static final String PARAMETER_MACROS = "macros";
	public static final String PARAMETER_MACRO_NAME = "macro_name";
	public static final String PARAMETER_MACRO_VALUE = "macro_value";
	/**
	 * The "through" pair sits outside the port extenders, so its object never becomes part of the
	 * child's input or results.
	 */
	private InputPort inThroughPort = getInputPorts().createPort("through");
	private OutputPort outThroughPort = getOutputPorts().createPort("through");

	private InputPortExtender inputPortExtender = new InputPortExtender("input", (Ports) getInputPorts());
	private OutputPortExtender outputPortExtender = new OutputPortExtender("output", (Ports) getOutputPorts());

	/**
	 * The soft references hold the debug state after a normal run, so memory pressure can reclaim
	 * it, and the debug getters then return null.
	 */
	private SoftReference<IOContainer> softDebugInput;
	private SoftReference<HashMap<String, String>> softDebugMacros;

	/**
	 * The strong fields take priority in the getters and are set only after an error or when a
	 * breakpoint is set.
	 */
	private IOContainer debugInput;
	private HashMap<String, String> debugMacros;

	public ExecuteProcessOperator(OperatorDescription description) {
		super(description);
		inputPortExtender.start();
		outputPortExtender.start();
		getTransformer().addPassThroughRule(inThroughPort, outThroughPort);
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		// Without a license, the operator fails before any state is cleared or any repository
		// access happens.
		if (!isLicensed) {
			throw new UserError(this, "toolkit.license_exceeded_functionality");
		}

		// Debug state is cleared first so that a failure early in this run cannot expose the
		// inputs or macros of a previous run.
		clearDebugState();

		RepositoryLocation processLocation = getParameterAsRepositoryLocation(PARAMETER_PROCESS_LOCATION);
		try {
			if (processLocation == null) {
				throw new UserError(this, "toolkit.no_process", getParameterAsString(PARAMETER_PROCESS_LOCATION));
			}

			HashMap<String, String> macroMap = deriveMacros();
			LinkedList<IOObject> inputs = getObjectsFromInputPorts();
			IOContainer input = new IOContainer(inputs);
			Entry entry = RepositoryAccessSynchronizationService.locateEntry(processLocation);
			// A missing entry, or an entry that is not a process, such as a data object, gives the
			// same "no process" error as an empty location.
			if (entry == null || !(entry instanceof ProcessEntry)) {
				throw new UserError(this, "toolkit.no_process", getParameterAsString(PARAMETER_PROCESS_LOCATION));
			}
			com.rapidminer.Process parentProcess = getProcess();
			AnonymousProcess process = new AnonymousProcess(((ProcessEntry) entry).retrieveXML(), parentProcess);
			// If the location is not inherited, the child resolves relative paths against its own
			// repository location.
			if (getParameterAsBoolean(PARAMETER_INHERIT_PROCESS_LOCATION)) {
				// if location is inherited, the inner process acts like an inline execution
				process.setProcessLocation(getProcess().getProcessLocation());
			} else {
				process.setProcessLocation(new RepositoryProcessLocation(processLocation));
			}
			// The child uses the parent's repository accessor for its repository access.
			process.setRepositoryAccessor(getProcess().getRepositoryAccessor());

			IOContainer result;
			try {
				process.setOmitNullResults(false);
				result = process.runAnonymously(input, 7, macroMap);
			} catch (ProcessStoppedException e) {
				if (getParameterAsBoolean(PARAMETER_ALLOW_GRACIOUS_STOP)) {
					// stops only if process is stopped by the inside process, otherwise stops all
					// process
					checkForStop();
					// The empty container makes the delivery loop below deliver nothing, so the
					// operator ends normally without results.
					result = new IOContainer();
				} else {
					throw e;
				}
			} catch (UserError e) {
				// The debug state is held strongly here so that the failing input and macros stay
				// available for the debug wizard.
				rememberDebugState(input, macroMap);
				StringBuilder builder = new StringBuilder();
				Iterator<String> iterator = process.getMacroHandler().getDefinedMacroNames();
				// Each macro defined in the child is listed as "name:value,\n", for example
				// "a:1,\nb:2,\n", for the error message.
				while (iterator.hasNext()) {
					String name = iterator.next();
					builder.append(name);
					builder.append(":");
					builder.append(process.getMacroHandler().getMacro(name));
					builder.append(",\n");
				}
				// The error names the inner operator that failed when there is one, and falls back
				// to the configured process location otherwise.
				throw new UserError(this, e, "toolkit.inner_process_error",
						e.getOperator() != null ? e.getOperator().getName() : getParameterAsString(PARAMETER_PROCESS_LOCATION),
						e.getLocalizedMessage(),
						builder.toString());
			} catch (Exception e) {
				// Every other failure is wrapped in an `OperatorException` carrying the same macro
				// listing. It is given the location rather than an operator name.
				rememberDebugState(input, macroMap);
				StringBuilder builder = new StringBuilder();
				Iterator<String> iterator = process.getMacroHandler().getDefinedMacroNames();
				while (iterator.hasNext()) {
					String name = iterator.next();
					builder.append(name);
					builder.append(":");
					builder.append(process.getMacroHandler().getMacro(name));
					builder.append(",\n");
				}
				throw new OperatorException("toolkit.inner_process_error", e, getParameterAsString(PARAMETER_PROCESS_LOCATION), e.getMessage(),
						builder.toString());

			}
			// deliver the results to the output ports in order, as far as results are available
			int i = 0;
			// Results are matched to ports by position. With three output ports and two results,
			// the first two ports are filled and the third gets nothing, while results beyond the
			// last port are dropped.
			for (OutputPort port : outputPortExtender.getManagedPorts()) {
				if (i >= result.size()) {
					break;
				}
				port.deliver(result.getElementAt(i));
				i++;
			}

			// With a breakpoint set, the state must survive until the user inspects it, and
			// otherwise soft references let it be reclaimed.
			if (hasBreakpoint(1)) {
				// keep the debug state strongly referenced if a breakpoint is set
				rememberDebugState(input, macroMap);
			} else {
				tryRememberDebugState(input, macroMap);
			}

		} catch (RepositoryException e) {
			// Repository and I/O failures both map to the "cannot access repository" error, while
			// an XML failure means the stored process could not be parsed.
			throw new OperatorException("toolkit.cannot_access_repository", e, e.getMessage());
		} catch (IOException e) {
			throw new OperatorException("toolkit.cannot_access_repository", e, e.getMessage());
		} catch (XMLException e) {
			throw new OperatorException("toolkit.illegal_process", e, e.getMessage());
		}

		// pass the optional through object on, if present
		IOObject object = inThroughPort.getDataOrNull(IOObject.class);
		if (object != null) {
			outThroughPort.deliver(object);
		}

	}

	/**
	 * Inherited macros are put first and the configured list second, so a list entry overwrites an
	 * inherited macro with the same name. For example, a parent macro user=a with a list entry
	 * user=b yields user=b.
	 */
	protected HashMap<String, String> deriveMacros() throws UndefinedParameterError {
		HashMap<String, String> macroMap = new HashMap<>();
		if (getParameterAsBoolean(PARAMETER_INHERIT_MACROS)) {
			Iterator<String> definedMacros = getProcess().getMacroHandler().getDefinedMacroNames();
			while (definedMacros.hasNext()) {
				String macroName = definedMacros.next();
				macroMap.put(macroName, getProcess().getMacroHandler().getMacro(macroName));
			}
		}
		List<String[]> macroList = getParameterList(PARAMETER_MACROS);
		for (String[] pair : macroList) {
			macroMap.put(pair[0], pair[1]);
		}
		return macroMap;
	}

	private void tryRememberDebugState(final IOContainer input, final HashMap<String, String> macros) {
		// In headless mode no debug state is kept at all, so the getters return null.
		if (!RapidMiner.getExecutionMode().isHeadless()) {
			softDebugInput = new SoftReference<>(input);
			softDebugMacros = new SoftReference<>(macros);
		}
	}

	private void rememberDebugState(final IOContainer input, final HashMap<String, String> macros) {
		if (!RapidMiner.getExecutionMode().isHeadless()) {
			debugInput = input;
			debugMacros = macros;
		}
	}

	private void clearDebugState() {
		softDebugInput = null;
		softDebugMacros = null;

		debugInput = null;
		debugMacros = null;
	}

	/**
	 * Each managed port contributes one entry, null when it holds no data, so each object keeps
	 * the position of its port. The loop then removes null entries from the end while their port
	 * is unconnected. For example, inputs [A, null, null] with connected flags [true, true, false]
	 * become [A, null], because the second null's port is connected and stops the loop. Nulls
	 * between two filled ports are never removed.
	 */
	private LinkedList<IOObject> getObjectsFromInputPorts() {
		LinkedList<IOObject> inputs = new LinkedList<>();
		LinkedList<Boolean> delivered = new LinkedList<>();
		for (InputPort inputPort : inputPortExtender.getManagedPorts()) {
			inputs.add(inputPort.getAnyDataOrNull());
			delivered.add(inputPort.isConnected());
		}
		// drop trailing empty inputs of unconnected ports
		while (!inputs.isEmpty() && inputs.peekLast() == null && !delivered.pollLast()) {
			inputs.pollLast();
		}
		return inputs;
	}

	@Override
	public IOContainer getDebugInputs() {
		if (debugInput != null) {
			return debugInput;
		} else if (softDebugInput != null) {
			return softDebugInput.get();
		}
		return null;
	}

	@Override
	public HashMap<String, String> getDebugMacros() {
		if (debugMacros != null) {
			return debugMacros;
		} else if (softDebugMacros != null) {
			return softDebugMacros.get();
		}
		return null;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeRepositoryLocation(PARAMETER_PROCESS_LOCATION,
				"Select the process from the repository, that will be executed.", false));
		// The three configuration buttons each receive this operator, which is how the wizards
		// reach its parameters and debug state.
		ParameterType type = new ParameterTypeConfiguration(OpenProcessWizard.class, this);
		type.setKey(PARAMETER_OPEN_PROCESS);
		type.setDescription("This button will open the linked processes.");
		types.add(type);
		type = new ParameterTypeConfiguration(DebugProcessWizard.class, this);
		type.setKey(PARAMETER_DEBUG_PROCESS);
		type.setDescription("This button will open the linked processes with the currently stored input and macro values.");
		types.add(type);
		type = new ParameterTypeConfiguration(CreateProcessSpecificationsWizard.class, this);
		type.setKey(PARAMETER_CREATE_SPECIFICATIONS);
		type.setDescription("This button will save the input as specifications.");
		types.add(type);
		types.add(new ParameterTypeBoolean(PARAMETER_ALLOW_GRACIOUS_STOP,
				"If checked, the inner process may terminate graciously. This operator will successfully end but not return any results.", true, false));
		types.add(new ParameterTypeBoolean(PARAMETER_INHERIT_MACROS,
				"If checked, all defined macros of this process will be set for the executed process to the same values. Can be used to propagate things as usernames, etc.",
				true, false));
		types.add(new ParameterTypeBoolean(PARAMETER_INHERIT_PROCESS_LOCATION,
				"If checked, the executed process will get the location of the calling process (hence this current process). This can be used to store results relatively to the calling process' location.",
				false, true));
		type = new ParameterTypeConfiguration(MacroCopyWizard.class, this);
		type.setKey(PARAMETER_COPY_MACROS);
		type.setDescription("This button will copy the macros from the context of the linked process.");
		types.add(type);
		type = new ParameterTypeList(PARAMETER_MACROS, "Defines macros the process executed in the background.",
				new ParameterTypeString(PARAMETER_MACRO_NAME, "The name of the macro.", false),
				new ParameterTypeString(PARAMETER_MACRO_VALUE, "The value of the macro.", false), true);
		type.setExpert(false);
		types.add(type);
		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
