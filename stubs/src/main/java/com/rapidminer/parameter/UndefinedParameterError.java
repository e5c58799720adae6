// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;

/**
 * Thrown when a mandatory parameter has no value.
 */
public class UndefinedParameterError extends UserError {

	private static final long serialVersionUID = 1L;

	private final String key;

	public UndefinedParameterError(String key) {
		this(key, null);
	}

	public UndefinedParameterError(String key, Operator operator) {
		super(operator, 205, key, operator == null ? "" : operator.getName());
		this.key = key;
	}

	/** With a further text for the message. */
	public UndefinedParameterError(String key, Operator operator, String text) {
		super(operator, 205, key, operator == null ? "" : operator.getName(), text);
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
