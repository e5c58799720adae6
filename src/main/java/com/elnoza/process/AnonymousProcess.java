package com.elnoza.process;

import com.elnoza.webapp.SessionProvider;
import com.rapidminer.ProcessListener;
import com.rapidminer.operator.IOContainer;
import com.rapidminer.operator.IOObjectMap;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.report.ReportStream;
import com.rapidminer.tools.XMLException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a wrapper for a {@link com.rapidminer.Process} that offers a public method for running
 * such process from inside an {@link com.rapidminer.operator.Operator}.
 * 
 * It does so by delegating several getters to the executing process.
 */
public class AnonymousProcess extends com.rapidminer.Process implements SessionProvider {

	/** The process that executes this process. */
	private final com.rapidminer.Process parentProcess;

	/**
	 * Holds this process's own sessions. Values set here are never written back to the parent.
	 */
	private Map<String, Object> sessionMap = new HashMap<>();

	/**
	 * Creates a new anonymous process from an XML string. The AnonymousProcess will ask the parent
	 * process for some fields, like the cached IoObjects.
	 * 
	 * @param xmlString
	 *            XML representation of the process as a plain String.
	 * @param parentProcess
	 *            the parent process to be used for retrieving data
	 */
	public AnonymousProcess(String xmlString, com.rapidminer.Process parentProcess) throws IOException, XMLException {
		super(xmlString);
		this.parentProcess = parentProcess;

		initProcess(parentProcess);
	}

	/**
	 * Creates a new anonymous process from an input stream. The AnonymousProcess will ask the parent
	 * process for some fields, like the cached IoObjects.
	 * 
	 * @param stream
	 *            the stream holding the process
	 * @param parentProcess
	 *            the parent process to be used for retrieving data
	 */
	public AnonymousProcess(InputStream stream, com.rapidminer.Process parentProcess) throws IOException, XMLException {
		super(stream);
		this.parentProcess = parentProcess;

		initProcess(parentProcess);
	}

	/**
	 * Forwards operator start and finish events to the given parent process and copies its sessions.
	 * 
	 * @param parentProcess
	 *            the process to copy the context from
	 */
	public void initProcess(com.rapidminer.Process parentProcess) {
		// Uses the argument, not the parentProcess field. Calling this again adds another listener
		// but leaves stop, pause, cache and report delegation unchanged.
		getRootOperator().addProcessListener(new ProcessListener() {

			@Override
			public void processStarts(com.rapidminer.Process process) {}

			@Override
			public void processStartedOperator(com.rapidminer.Process process, Operator op) {
				// Forwards inner operator progress to the parent's root operator.
				parentProcess.getRootOperator().processStartedOperator(op);
			}

			@Override
			public void processFinishedOperator(com.rapidminer.Process process, Operator op) {
				parentProcess.getRootOperator().processFinishedOperator(op);
			}

			@Override
			public void processEnded(com.rapidminer.Process process) {}
		});

		// Sessions are copied once, now. A parent without sessions leaves the map empty, and
		// sessions the parent adds later are not seen.
		if (SessionProvider.isSessionProvider(parentProcess)) {
			SessionProvider.copySessions(parentProcess, this);
		}
	}

	@Override
	public boolean shouldStop() {
		// Stopping either this process or the parent ends the inner run.
		return super.shouldStop() || parentProcess.shouldStop();
	}

	@Override
	public boolean shouldPause() {
		// Pause state comes only from the parent.
		return parentProcess.shouldPause();
	}

	@Override
	public void pause(Operator op, IOContainer container, int context) {
		// anonymous processes cannot be paused by users
	}

	@Override
	public IOObjectMap getIOObjectCache() {
		// The cache is shared, so objects stored by inner operators remain visible to the parent.
		return parentProcess.getIOObjectCache();
	}

	@Override
	public ReportStream getReportStream(String location) {
		// This process's own stream wins; the parent is asked only when none exists for the
		// location.
		ReportStream reportStream = super.getReportStream(location);
		if (reportStream == null) {
			reportStream = parentProcess.getReportStream(location);
		}
		return reportStream;
	}

	@Override
	public boolean hasSaveDestination() {
		// anonymous processes always report a save destination
		return true;
	}

	/**
	 * Calls {@link com.rapidminer.Process#run(IOContainer, int, Map)}.
	 * 
	 * @param input
	 *            the input of the process
	 * @param logVerbosity
	 *            the log verbosity
	 * @param context
	 *            the macros to set
	 * @return the output of the process
	 */
	public IOContainer runAnonymously(IOContainer input, int logVerbosity, Map<String, String> context) throws OperatorException {
		// The context macros go to this process's own macro handler, which is not delegated to the
		// parent.
		return run(input, logVerbosity, context);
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
		// Read-only view; changes go through setSession.
		return Collections.unmodifiableMap(sessionMap);
	}

	/**
	 * Returns the parent process, that is used for various getters of {@link AnonymousProcess}.
	 * 
	 * @return the parent process.
	 */
	public com.rapidminer.Process getParentProcess() {
		return parentProcess;
	}

}
