// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

/**
 * A free text parameter.
 */
public class ParameterTypeString extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	public ParameterTypeString(String key, String description) {
		this(key, description, null);
	}

	public ParameterTypeString(String key, String description, boolean optional) {
		this(key, description, null);
		setOptional(optional);
	}

	public ParameterTypeString(String key, String description, boolean optional, boolean expert) {
		this(key, description, optional);
		setExpert(expert);
	}

	public ParameterTypeString(String key, String description, String defaultValue) {
		super(key, description, defaultValue);
	}

	public ParameterTypeString(String key, String description, String defaultValue, boolean expert) {
		this(key, description, defaultValue);
		setExpert(expert);
	}
}
