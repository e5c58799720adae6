// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

/**
 * Thrown when an operator cannot be created.
 */
public class OperatorCreationException extends Exception {

	private static final long serialVersionUID = 1L;

	public OperatorCreationException(String message, Throwable cause) {
		super(message, cause);
	}
}
