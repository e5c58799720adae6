// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

/**
 * A text parameter whose value is hidden when shown.
 */
public class ParameterTypePassword extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypePassword(String key, String description) {
		super(key, description, true);
	}
}
