/*
 * Runs a Try subprocess and, when it fails, a Catch subprocess instead. Both are fed from the same
 * outer inputs, and whichever one finishes delivers to the same outer outputs. doWork reads the
 * parameters defined in getParameterTypes and retries Try up to the configured count. Each failure
 * can be recorded in macros and log entries before the operator falls back to Catch. Loop skip and
 * break signals and process stops pass through untouched, while user errors are caught only when a
 * parameter or an old compatibility level allows it.
 */
package com.elnoza.operator.process;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.OrderedPortOperatorChain;
import com.elnoza.operator.loops.control.BreakIterationException;
import com.elnoza.operator.loops.control.SkipIterationException;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.ExecutionUnit;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.OperatorVersion;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPorts;
import com.rapidminer.operator.ports.MultiInputPortPairExtender;
import com.rapidminer.operator.ports.MultiOutputPortPairExtender;
import com.rapidminer.operator.ports.OutputPorts;
import com.rapidminer.operator.ports.Port;
import com.rapidminer.operator.ports.Ports;
import com.rapidminer.operator.ports.metadata.SubprocessTransformRule;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.conditions.AboveOperatorVersionCondition;
import com.rapidminer.parameter.conditions.BooleanParameterCondition;
import com.rapidminer.tools.LogService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HandleExceptionOperator extends OrderedPortOperatorChain {

	/**
	 * Processes whose compatibility level is at most this version catch user errors even when
	 * handle_user_errors is off; doWork checks this, and getIncompatibleVersionChanges exposes the
	 * version.
	 */
	private static final OperatorVersion LAST_OPERATOR_VERSION_IMPLICITLY_HANDLING_USER_ERRORS = new OperatorVersion(2, 3, 424);

	public static final String PARAMETER_ENABLE = "enable_error_handling";
	public static final String PARAMETER_CATCH_USER_ERRORS = "handle_user_errors";
	public static final String PARAMETER_ENABLE_RETRIES = "retry";
	public static final String PARAMETER_NUMBER_OF_RETRIES = "number_of_retries";
	public static final String PARAMETER_RETRY_DELAY = "delay_before_retry";
	public static final String PARAMETER_LOG_ERROR = "log_error";
	public static final String PARAMETER_LOG_ERROR_MESSAGE = "message";
	public static final String PARAMETER_LOG_STACK_TRACE = "log_stack_trace";
	public static final String PARAMETER_LOG_PROCESS_POSITION = "log_process_position";
	public static final String PARAMETER_MESSAGE_MACRO = "macro_for_error_message";
	public static final String PARAMETER_TYPE_MACRO = "macro_for_error_type";
	public static final String PARAMETER_TRACE_MACRO = "macro_for_error_trace";

	/**
	 * Copies each outer input port to the matching inner source of both subprocesses;
	 * passDataThrough(0) feeds Try and passDataThrough(1) feeds Catch.
	 */
	private final MultiOutputPortPairExtender inputExtender;
	/**
	 * Gathers from the inner sinks of either subprocess into the outer outputs; the index given to
	 * passDataThrough picks which subprocess delivers.
	 */
	private final MultiInputPortPairExtender outputExtender;

	public HandleExceptionOperator(OperatorDescription description) {
		super(description, "Try", "Catch");

		inputExtender = new MultiOutputPortPairExtender("input", (Ports) getInputPorts(), new OutputPorts[] { getSubprocess(0).getInnerSources(),
				getSubprocess(1).getInnerSources() });
		inputExtender.start();
		getTransformer().addRule(inputExtender.makePassThroughRule());
		// Only Try gets a subprocess transformation rule, so the meta data at the outer outputs is
		// derived from Try and never from Catch.
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));

		outputExtender = new MultiInputPortPairExtender("output", (Ports) getOutputPorts(), new InputPorts[] { getSubprocess(0).getInnerSinks(),
				getSubprocess(1).getInnerSinks() });
		getTransformer().addRule(outputExtender.makePassThroughRule());
		outputExtender.start();
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		if (!isLicensed) {
			throw new UserError(this, "toolkit.license_exceeded_functionality");
		}
		ExecutionUnit tryUnit = getSubprocess(0);
		ExecutionUnit catchUnit = getSubprocess(1);

		if (getParameterAsBoolean(PARAMETER_ENABLE)) {
			// The retry count means extra attempts: with retry on and number_of_retries 2, the
			// loop below runs Try up to three times; with retry off, retries is 0 and Try runs
			// once.
			int retries = getParameterAsBoolean(PARAMETER_ENABLE_RETRIES) ? getParameterAsInt(PARAMETER_NUMBER_OF_RETRIES) : 0;
			int retryDelay = getParameterAsInt(PARAMETER_RETRY_DELAY);

			// Starting with isError true makes the loop run at least once, and if no attempt
			// resets it, Catch runs after the loop.
			boolean isError = true;
			Throwable error = null;
			// The isError condition ends the loop at the first successful attempt.
			for (int i = 0; i <= retries && isError; i++) {
				try {
					// clear all port data, meta data and errors
					tryUnit.getInnerSinks().clear(Port.CLEAR_ALL);
					// Clearing the sinks before each attempt means a failed earlier attempt leaves
					// no partial results for the output extender to pick up.
					tryUnit.freeMemory();

					inputExtender.passDataThrough(0);
					tryUnit.execute();
					outputExtender.passDataThrough(0);

					isError = false;
					error = null;
				} catch (SkipIterationException skipIteration) {
					// pass skips through
					throw skipIteration;
				} catch (BreakIterationException exception) {
					// Break signals belong to an enclosing loop and are not failures, so they
					// propagate like skips.
					throw exception;
				} catch (UserError e) {
					// A user error is rethrown only when handle_user_errors is off and the
					// compatibility level is above 2.3.424; a process kept at 2.3.424 or lower
					// catches it whatever the parameter says.
					if (!getParameterAsBoolean(PARAMETER_CATCH_USER_ERRORS) && !getCompatibilityLevel().isAtMost(LAST_OPERATOR_VERSION_IMPLICITLY_HANDLING_USER_ERRORS)) {
						throw e;
					} else {
						isError = true;
						error = e;
					}
				} catch (ProcessStoppedException e) {
					// Rethrowing means stopping the process ends the operator instead of
					// triggering a retry or Catch.
					throw e;
				} catch (Exception e) {
					// Only Exception subclasses are handled; java.lang.Error is not caught and
					// leaves the operator.
					isError = true;
					error = e;
				}

				// After a success, error macros set by a failed earlier attempt or an earlier
				// execution are removed, so later operators see no stale error.
				if (!isError) {
					if (isParameterSet(PARAMETER_MESSAGE_MACRO)) {
						getProcess().getMacroHandler().removeMacro(getParameterAsString(PARAMETER_MESSAGE_MACRO));
					}
					if (isParameterSet(PARAMETER_TYPE_MACRO)) {
						getProcess().getMacroHandler().removeMacro(getParameterAsString(PARAMETER_TYPE_MACRO));
					}
					if (isParameterSet(PARAMETER_TRACE_MACRO)) {
						getProcess().getMacroHandler().removeMacro(getParameterAsString(PARAMETER_TRACE_MACRO));
					}
				} else {

					// The delay also follows the last failed attempt, before Catch runs. An
					// interrupt during the wait stops the operator.
					if (retries > 0 && retryDelay > 0) {
						try {
							TimeUnit.MILLISECONDS.sleep(retryDelay);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							throw new ProcessStoppedException(this);
						}
					}
					// Logging runs for every failed attempt, including attempts that a later retry
					// recovers from.
					if (getParameterAsBoolean(PARAMETER_LOG_ERROR)) {
						Logger logger = LogService.getRoot();
						if (isParameterSet(PARAMETER_LOG_ERROR_MESSAGE)) {
							logger.log(Level.WARNING, getParameterAsString(PARAMETER_LOG_ERROR_MESSAGE));
						}
						if (getParameterAsBoolean(PARAMETER_LOG_PROCESS_POSITION)) {
							// Process path at the current position is fetched here
							logger.log(Level.WARNING, "Ignored Error was from here:");
							List<String> processTreeList = getProcess().getRootOperator().createProcessTreeList(4, "", "", getProcess().getCurrentOperator(),
									"--->");
							for (String logEntry : processTreeList) {
								logger.log(Level.WARNING, logEntry);
							}
						}
						if (getParameterAsBoolean(PARAMETER_LOG_STACK_TRACE)) {
							logger.log(Level.WARNING, "Stack Trace:");
							StringWriter sw = new StringWriter();
							PrintWriter pw = new PrintWriter(sw);
							// error is never null here, because every catch branch that does not
							// rethrow assigns it.
							error.printStackTrace(pw);
							String message = sw.toString();
							logger.log(Level.WARNING, message);
						}
					}
					// Each failed attempt overwrites these macros, so after the loop they describe
					// the last failure.
					if (isParameterSet(PARAMETER_MESSAGE_MACRO)) {
						String message = error.getMessage();
						if (message == null) {
							message = "No message.";
						}
						getProcess().getMacroHandler().addMacro(getParameterAsString(PARAMETER_MESSAGE_MACRO), message);
					}
					if (isParameterSet(PARAMETER_TYPE_MACRO)) {
						// Stores the fully qualified class name, for example
						// java.lang.NullPointerException.
						getProcess().getMacroHandler().addMacro(getParameterAsString(PARAMETER_TYPE_MACRO), error.getClass().getName());
					}
					if (isParameterSet(PARAMETER_TRACE_MACRO)) {
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						error.printStackTrace(pw);
						String message = sw.toString();
						getProcess().getMacroHandler().addMacro(getParameterAsString(PARAMETER_TRACE_MACRO), message);
					}

				}
			}
			// Catch runs only when every attempt failed. It receives the original outer inputs
			// again through index 1, and its outputs are what the operator delivers.
			if (isError) {
				// The whole Catch unit is cleared first, so nothing left over from an earlier
				// execution reaches its outputs.
				catchUnit.clear(Port.CLEAR_ALL);
				inputExtender.passDataThrough(1);
				catchUnit.execute();
				outputExtender.passDataThrough(1);
			}
		} else {
			// With handling disabled, Try runs exactly once with no retries, macros or logging,
			// and any exception leaves the operator.
			inputExtender.passDataThrough(0);
			tryUnit.execute();
			outputExtender.passDataThrough(0);
		}

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// General
		types.add(new ParameterTypeBoolean(PARAMETER_ENABLE,
				"If unchecked, there will be no handling of errors at all. Can be useful for debugging to temporary disable the handling.",
				true));

		ParameterType type;
		// The fourth constructor argument hides this option from the basic parameter view; it is
		// false for most of the other parameters.
		types.add(type = new ParameterTypeBoolean(
				PARAMETER_CATCH_USER_ERRORS,
				"If checked, also user errors will be handled. User errors are thrown if the process configuration is wrong. Handling it might be necessary in situations with dynamic configuration using macros.",
				false, false));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE, false, true));
		// The option is offered only above the threshold version, because at or below it user
		// errors are caught anyway.
		type.registerDependencyCondition(new AboveOperatorVersionCondition(this, LAST_OPERATOR_VERSION_IMPLICITLY_HANDLING_USER_ERRORS));

		// Only the message macro has a default name, so by default the message is stored while
		// type and trace are not.
		types.add(type = new ParameterTypeString(PARAMETER_MESSAGE_MACRO,
				"A name of a macro that should contain message of the error for the error handling.", "exception", false));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE, false, true));
		types.add(type = new ParameterTypeString(PARAMETER_TYPE_MACRO,
				"A name of a macro that should contain the the type of the error for the error handling.", "", false));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE, false, true));
		types.add(type = new ParameterTypeString(PARAMETER_TRACE_MACRO,
				"A name of a macro that should contain the the trace of the error for the error handling.", "", false));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE, false, true));

		// Retry
		types.add(type = new ParameterTypeBoolean(PARAMETER_ENABLE_RETRIES,
				"If enabled, the try subprocess will be executed again. This might help if a resource was temporarily unavailable.", false, true));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE, false, true));
		// The range starts at 1, so an enabled retry always adds at least one attempt; the value
		// is read only while retry is on.
		types.add(type = new ParameterTypeInt(PARAMETER_NUMBER_OF_RETRIES, "The number of times the subprocess will be executed before giving up.", 1,
				Integer.MAX_VALUE, 2, false));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE, false, true));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_RETRIES, true, true));
		// Milliseconds waited after each failed attempt when retries are enabled; 0 means no wait.
		types.add(type = new ParameterTypeInt(PARAMETER_RETRY_DELAY, "The delay in milliseconds before the process will be executed again..", 0,
				Integer.MAX_VALUE, 0, false));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE, false, true));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_RETRIES, true, true));

		// Log Error
		types.add(type = new ParameterTypeBoolean(PARAMETER_LOG_ERROR,
				"If enabled, the operator will write a log entry when an error is encountered. This can be used for debugging, while it should be disabled when this is expected logic.",
				false, true));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE, false, true));
		types.add(type = new ParameterTypeString(PARAMETER_LOG_ERROR_MESSAGE,
				"The message that will be written when an error is encountered. Can be used to insert specific identifiers to search for in logs.",
				"Error in '%{process_name}' was ignored.", false));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE, false, true));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_LOG_ERROR, false, true));
		types.add(type = new ParameterTypeBoolean(
				PARAMETER_LOG_PROCESS_POSITION,
				"If enabled, the operator will write the position of the error in the inner process into the log when an error is encountered.",
				false, false));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE, false, true));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_LOG_ERROR, false, true));
		types.add(type = new ParameterTypeBoolean(PARAMETER_LOG_STACK_TRACE,
				"If enabled, the operator will write the stack trace of the error into the log when an error is encountered.", false, false));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE, false, true));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_LOG_ERROR, false, true));

		// mark all as non-expert
		for (ParameterType typeI : types) {
			typeI.setExpert(false);
		}
		return types;
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// Declaring the threshold lets existing processes keep the older compatibility level,
		// which doWork checks when deciding whether to catch user errors.
		return new OperatorVersion[] { LAST_OPERATOR_VERSION_IMPLICITLY_HANDLING_USER_ERRORS };
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
