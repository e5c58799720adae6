package com.elnoza.process;

import com.elnoza.singularity.server.DelegatingProcessContext;
import com.elnoza.webapp.SessionProvider;
import com.rapidminer.MacroHandler;
import com.rapidminer.ProcessListener;
import com.rapidminer.io.process.XMLImporter;
import com.rapidminer.operator.ExecutionUnit;
import com.rapidminer.operator.IOContainer;
import com.rapidminer.operator.IOObjectMap;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.report.ReportStream;
import com.rapidminer.tools.XMLException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a wrapper for a {@link com.rapidminer.Process} that offers a public method for running
 * such process from inside an {@link com.rapidminer.operator.Operator}.
 * 
 * It does so by delegating several getters to the process of the executing operator.
 */
public class IncludedProcess extends com.rapidminer.Process implements SessionProvider {

	/** The process that executes this process. */
	private com.rapidminer.Process parentProcess;

	/** The operator that executes this process. */
	private Operator executingOperator;

	/**
	 * Filled by copying the parent's sessions in initProcess. Values set here stay local.
	 */
	private Map<String, Object> sessionMap = new HashMap<>();

	/**
	 * Creates a new included process from an XML string. The IncludedProcess will ask the parent
	 * process for some fields, like the cached IoObjects or the macros.
	 * 
	 * @param xmlString
	 *            XML representation of the process as a plain String.
	 * @param operator
	 *            the operator for which this sub process should be created.
	 */
	public IncludedProcess(String xmlString, Operator operator) throws IOException, XMLException {
		super();
		this.executingOperator = operator;
		// initProcess later assigns the same parent again.
		this.parentProcess = operator.getProcess();

		StringReader readerString = new StringReader(xmlString);
		// Closing in finally releases the reader even when parsing throws.
		try {
			readProcess(readerString);
		} finally {
			if (readerString != null) {
				readerString.close();
			}
		}

		initProcess(getParentProcess());
	}

	/**
	 * Creates a new included process from an input stream. The IncludedProcess will ask the parent
	 * process for some fields, like the cached IoObjects or the macros.
	 * 
	 * @param stream
	 *            the stream holding the process, read with the process file charset
	 * @param operator
	 *            the operator for which this sub process should be created.
	 */
	public IncludedProcess(InputStream stream, Operator operator) throws IOException, XMLException {
		super();
		this.executingOperator = operator;
		this.parentProcess = operator.getProcess();

		// The stream is decoded with the process file charset and is not closed here, so the
		// caller still owns it.
		readProcess(new InputStreamReader(stream, XMLImporter.PROCESS_FILE_CHARSET));

		initProcess(getParentProcess());
	}

	/**
	 * Copies required values from the given parent process
	 * 
	 * @param parentProcess
	 *            the process to copy the context from
	 */
	public void initProcess(com.rapidminer.Process parentProcess) {
		// Replaces the parent used by stop, pause, cache, macro and report delegation. Each call
		// also adds another listener and another context wrapper.
		this.parentProcess = parentProcess;

		getRootOperator().addProcessListener(new ProcessListener() {

			@Override
			public void processStarts(com.rapidminer.Process process) {}

			@Override
			public void processStartedOperator(com.rapidminer.Process process, Operator op) {
				parentProcess.getRootOperator().processStartedOperator(op);
			}

			@Override
			public void processFinishedOperator(com.rapidminer.Process process, Operator op) {
				parentProcess.getRootOperator().processFinishedOperator(op);
			}

			@Override
			public void processEnded(com.rapidminer.Process process) {}
		});

		if (SessionProvider.isSessionProvider(parentProcess)) {
			// Sessions are copied once, now. Later parent sessions are not seen.
			SessionProvider.copySessions(parentProcess, this);
		}
		// wraps the own context into one delegating to the parent process
		setContext(new DelegatingProcessContext(parentProcess, getContext()));
	}

	@Override
	public boolean shouldStop() {
		// Stopping either this process or the parent ends the included run.
		return super.shouldStop() || parentProcess.shouldStop();
	}

	@Override
	public boolean shouldPause() {
		return parentProcess.shouldPause();
	}

	@Override
	public void pause(Operator op, IOContainer container, int context) {
		// included processes cannot be paused by users
	}

	@Override
	public IOObjectMap getIOObjectCache() {
		// use parent cache instead of local map
		return parentProcess.getIOObjectCache();
	}

	@Override
	public MacroHandler getMacroHandler() {
		// get Macros of parent process
		return parentProcess.getMacroHandler();
	}

	@Override
	public void clearMacros() {
		// macros provided via parent process only!
	}

	@Override
	public ReportStream getReportStream(String location) {
		ReportStream reportStream = super.getReportStream(location);
		if (reportStream == null) {
			reportStream = parentProcess.getReportStream(location);
		}
		return reportStream;
	}

	@Override
	public boolean hasSaveDestination() {
		// included process use the parent process data source
		return parentProcess.hasSaveDestination();
	}

	/**
	 * Calls {@link com.rapidminer.Process#run(IOContainer, int)}.
	 * 
	 * @param input
	 *            the input of the process
	 * @param logVerbosity
	 *            the log verbosity
	 * @return the output of the process
	 */
	public IOContainer runIncluded(IOContainer input, int logVerbosity) throws OperatorException {
		// No macro map is passed, since macros come from the parent's handler.
		return run(input, logVerbosity);
	}

	@Override
	public void setSession(String sessionType, Object session) {
		sessionMap.put(sessionType, session);
	}

	@Override
	public Object getSession(String sessionType) {
		return sessionMap.get(sessionType);
	}

	@Override
	public Map<String, Object> getSessionsMap() {
		return Collections.unmodifiableMap(sessionMap);
	}

	/**
	 * Returns the parent process, that is used for various getters of {@link IncludedProcess}.
	 * 
	 * @return the parent process.
	 */
	public com.rapidminer.Process getParentProcess() {
		return parentProcess;
	}

	/**
	 * Returns the parent execution unit that executes this sub process.
	 * 
	 * @return the parent execution unit.
	 */
	public ExecutionUnit getParentExecutionUnit() {
		// Resolved from the executing operator at call time, not stored.
		return executingOperator.getExecutionUnit();
	}
}
