// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

/**
 * A whole number parameter within bounds.
 */
public class ParameterTypeInt extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final int min;
	private final int max;

	public ParameterTypeInt(String key, String description, int min, int max) {
		this(key, description, min, max, true);
		setOptional(true);
	}

	public ParameterTypeInt(String key, String description, int min, int max, boolean optional) {
		super(key, description, null);
		this.min = min;
		this.max = max;
		setOptional(optional);
	}

	public ParameterTypeInt(String key, String description, int min, int max, int defaultValue) {
		super(key, description, defaultValue);
		this.min = min;
		this.max = max;
	}

	public ParameterTypeInt(String key, String description, int min, int max, int defaultValue, boolean expert) {
		this(key, description, min, max, defaultValue);
		setExpert(expert);
	}

	public int getMinValue() {
		return min;
	}

	public int getMaxValue() {
		return max;
	}
}
