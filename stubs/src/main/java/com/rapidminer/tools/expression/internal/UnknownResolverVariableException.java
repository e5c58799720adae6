// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.expression.internal;

import com.rapidminer.tools.expression.ExpressionParsingException;

/**
 * An expression names an attribute or macro that is not known, or not yet: without data no
 * attribute is known.
 */
public class UnknownResolverVariableException extends ExpressionParsingException {

	private static final long serialVersionUID = 1L;

	public UnknownResolverVariableException(String i18nKey, Object... arguments) {
		super(i18nKey, arguments);
	}
}
