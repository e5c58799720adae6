// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

/**
 * A text parameter with suggested values; any other text is allowed too.
 */
public class ParameterTypeStringCategory extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final String[] values;

	public ParameterTypeStringCategory(String key, String description, String[] values, String defaultValue) {
		super(key, description, defaultValue);
		this.values = values;
	}

	public ParameterTypeStringCategory(String key, String description, String[] values) {
		this(key, description, values, null);
	}

	/** Editable: whether texts other than the values may be typed in. */
	public ParameterTypeStringCategory(String key, String description, String[] values, String defaultValue, boolean editable) {
		this(key, description, values, defaultValue);
	}

	public String[] getValues() {
		return values;
	}
}
