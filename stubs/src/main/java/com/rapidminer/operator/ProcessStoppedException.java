// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

/**
 * Thrown when a running process is stopped.
 */
public class ProcessStoppedException extends OperatorException {

	private static final long serialVersionUID = 1L;

	public ProcessStoppedException(Operator operator) {
		super("Process stopped" + (operator == null ? "" : " in " + operator.getName()));
	}

	public ProcessStoppedException() {
		this(null);
	}
}
