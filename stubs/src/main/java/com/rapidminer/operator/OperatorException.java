// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

/**
 * An error while an operator works.
 */
public class OperatorException extends Exception {

	private static final long serialVersionUID = 1L;

	public OperatorException(String message) {
		super(message);
	}

	public OperatorException(String message, Throwable cause) {
		super(message, cause);
	}

	/** An error whose message is looked up under error.KEY.short. */
	public OperatorException(String errorKey, Throwable cause, Object... arguments) {
		super(com.rapidminer.tools.I18N.getErrorMessage("error." + errorKey + ".short", arguments), cause);
	}
}
