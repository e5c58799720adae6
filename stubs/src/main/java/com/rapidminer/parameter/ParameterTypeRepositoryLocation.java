// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

/**
 * A parameter naming a repository location, absolute (//Repository/path) or relative to the
 * process. Whether it may name entries or folders only matters to a GUI's chooser.
 */
public class ParameterTypeRepositoryLocation extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeRepositoryLocation(String key, String description, boolean optional) {
		this(key, description, true, false, optional);
	}

	public ParameterTypeRepositoryLocation(String key, String description, boolean allowEntries, boolean allowFolders, boolean optional) {
		super(key, description, optional);
	}

	public ParameterTypeRepositoryLocation(String key, String description, boolean allowEntries, boolean allowFolders, boolean allowAbsoluteEntries, boolean optional) {
		super(key, description, optional);
	}
}
