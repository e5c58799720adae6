// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

/**
 * A whole number parameter with the range of a long.
 */
public class ParameterTypeLong extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final long min;
	private final long max;

	public ParameterTypeLong(String key, String description, long min, long max, long defaultValue) {
		super(key, description, defaultValue);
		this.min = min;
		this.max = max;
	}

	public long getMinValue() {
		return min;
	}

	public long getMaxValue() {
		return max;
	}
}
