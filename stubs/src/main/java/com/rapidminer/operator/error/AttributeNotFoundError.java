// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.error;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;

/**
 * Thrown when an attribute a parameter names is missing.
 */
public class AttributeNotFoundError extends UserError {

	private static final long serialVersionUID = 1L;

	public AttributeNotFoundError(Operator operator, String parameterKey, String attributeName) {
		super(operator, "attribute_not_found", attributeName, parameterKey);
	}
}
