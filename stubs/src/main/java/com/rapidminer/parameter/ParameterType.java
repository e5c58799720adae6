// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

import java.io.Serializable;

/**
 * A parameter's key, description and value conversion.
 */
public abstract class ParameterType implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final String description;

	public ParameterType(String key, String description) {
		this.key = key;
		this.description = description;
	}

	public String getKey() {
		return key;
	}

	public String getDescription() {
		return description;
	}

	/** The default value, or null. */
	public abstract Object getDefaultValue();

	/** The default value as a string, or null. */
	public String getDefaultValueAsString() {
		Object value = getDefaultValue();
		return value == null ? null : toString(value);
	}

	/** Converts a value to its string form. */
	public String toString(Object value) {
		return value == null ? "" : String.valueOf(value);
	}
}
