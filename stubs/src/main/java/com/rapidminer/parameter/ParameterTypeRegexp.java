// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

/**
 * A regular expression.
 */
public class ParameterTypeRegexp extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeRegexp(String key, String description, String defaultValue) {
		super(key, description, defaultValue);
	}

	public ParameterTypeRegexp(String key, String description, boolean optional) {
		super(key, description, optional);
	}

	public ParameterTypeRegexp(String key, String description, boolean optional, boolean expert) {
		super(key, description, optional, expert);
	}
}
