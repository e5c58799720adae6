// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.connection.gui.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of a connection's settings, shown together in its dialog.
 */
public class ConnectionParameterGroupModel {

	private final String name;
	private final List<ConnectionParameterModel> parameters = new ArrayList<>();

	public ConnectionParameterGroupModel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<ConnectionParameterModel> getParameters() {
		return parameters;
	}

	/** The setting of the name, or null. */
	public ConnectionParameterModel getParameter(String name) {
		return parameters.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
	}
}
