// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

/**
 * The values an operator parameter is to take, in the text form of the parameter optimization
 * dialog: a list "a,b,c" or a range "[min;max;steps;scale]".
 */
public class ParameterTypeParameterValue extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	public ParameterTypeParameterValue(String key, String description) {
		super(key, description, null);
	}
}
