// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

/**
 * A free text parameter.
 */
public class ParameterTypeString extends ParameterType {

	private static final long serialVersionUID = 1L;

	private String defaultValue;

	public ParameterTypeString(String key, String description) {
		super(key, description);
	}

	public ParameterTypeString(String key, String description, String defaultValue) {
		super(key, description);
		this.defaultValue = defaultValue;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}
}
