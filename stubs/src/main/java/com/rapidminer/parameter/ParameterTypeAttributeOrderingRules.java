// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

import com.rapidminer.operator.ports.InputPort;

/**
 * An ordered list of attribute names of the example set at an input port, joined with '|'.
 */
public class ParameterTypeAttributeOrderingRules extends ParameterTypeAttribute {

	private static final long serialVersionUID = 1L;

	public ParameterTypeAttributeOrderingRules(String key, String description, InputPort inputPort, boolean optional, int... valueTypes) {
		super(key, description, inputPort, optional, valueTypes);
	}
}
