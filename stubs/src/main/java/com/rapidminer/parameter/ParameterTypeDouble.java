// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

/**
 * A real number within bounds.
 */
public class ParameterTypeDouble extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final double min;
	private final double max;

	public ParameterTypeDouble(String key, String description, double min, double max) {
		this(key, description, min, max, false);
	}

	public ParameterTypeDouble(String key, String description, double min, double max, boolean optional) {
		super(key, description, null);
		this.min = min;
		this.max = max;
		setOptional(optional);
	}

	public ParameterTypeDouble(String key, String description, double min, double max, double defaultValue) {
		this(key, description, min, max);
		setDefaultValue(defaultValue);
	}

	public ParameterTypeDouble(String key, String description, double min, double max, double defaultValue, boolean expert) {
		this(key, description, min, max);
		setDefaultValue(defaultValue);
		setExpert(expert);
	}

	public double getMinValue() {
		return min;
	}

	public double getMaxValue() {
		return max;
	}
}
