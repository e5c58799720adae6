// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

/**
 * The name of an operator inside the operator chain that owns the parameter.
 */
public class ParameterTypeInnerOperator extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	public ParameterTypeInnerOperator(String key, String description) {
		super(key, description, null);
	}
}
