// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.expression;

import com.rapidminer.tools.I18N;

/**
 * An expression that cannot be parsed or evaluated. Its message is looked up by its key in the
 * error bundles and formatted with the arguments.
 */
public class ExpressionParsingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ExpressionParsingException(String i18nKey, Object... arguments) {
		super(I18N.getErrorMessage(i18nKey, arguments));
	}
}
