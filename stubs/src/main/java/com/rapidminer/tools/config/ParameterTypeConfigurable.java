// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.config;

import com.rapidminer.parameter.ParameterTypeString;

/**
 * A parameter naming a configurable of one type.
 */
public class ParameterTypeConfigurable extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final String typeId;

	public ParameterTypeConfigurable(String key, String description, String typeId) {
		super(key, description, false);
		this.typeId = typeId;
	}

	public String getTypeId() {
		return typeId;
	}
}
