// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.studio.concurrency.internal;

import java.util.concurrent.ExecutionException;

import com.rapidminer.Process;
import com.rapidminer.operator.OperatorException;

/**
 * Turns the failure of a parallel task back into the error of the process it ran for.
 */
public enum ExecutionExceptionHandling {

	INSTANCE;

	/**
	 * The task's own operator error, found among the causes the pool wrapped it in, or else an
	 * operator error caused by the task's failure.
	 */
	public OperatorException processExecutionException(ExecutionException e, Process process) {
		for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
			if (cause instanceof OperatorException) {
				return (OperatorException) cause;
			}
		}
		return new OperatorException("A parallel task failed: " + e.getCause(), e.getCause());
	}
}
