// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.expression;

/**
 * An expression failed to parse or to evaluate; the cause tells why.
 */
public class ExpressionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExpressionException(ExpressionParsingException cause) {
		super(cause.getMessage(), cause);
	}

	public ExpressionException(String message) {
		super(message);
	}
}
