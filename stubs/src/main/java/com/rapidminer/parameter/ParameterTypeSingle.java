// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

/**
 * A parameter type with one default value of its own.
 */
public abstract class ParameterTypeSingle extends ParameterType {

	private static final long serialVersionUID = 1L;

	private Object defaultValue;

	public ParameterTypeSingle(String key, String description, Object defaultValue) {
		super(key, description);
		this.defaultValue = defaultValue;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}
}
