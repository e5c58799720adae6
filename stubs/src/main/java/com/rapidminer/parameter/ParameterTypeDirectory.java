// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

/**
 * The path of a folder.
 */
public class ParameterTypeDirectory extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeDirectory(String key, String description, boolean optional) {
		super(key, description, optional);
	}
}
