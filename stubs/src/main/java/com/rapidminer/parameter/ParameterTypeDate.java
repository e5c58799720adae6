// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

/**
 * A point in time, written as {@link #DATE_FORMAT} gives.
 */
public class ParameterTypeDate extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	/** The pattern of the values. */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public ParameterTypeDate(String key, String description, boolean optional, boolean expert) {
		super(key, description, optional, expert);
	}
}
