// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.expression;

/**
 * A function called with arguments it cannot take.
 */
public class FunctionInputException extends ExpressionParsingException {

	private static final long serialVersionUID = 1L;

	public FunctionInputException(String i18nKey, Object... arguments) {
		super(i18nKey, arguments);
	}
}
