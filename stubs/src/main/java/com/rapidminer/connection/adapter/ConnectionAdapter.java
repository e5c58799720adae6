// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.connection.adapter;

import java.util.LinkedHashMap;
import java.util.Map;

import com.rapidminer.tools.config.Configurable;
import com.rapidminer.tools.config.TestConfigurableAction;

/**
 * The settings of a connection as an object of its type, made by the type's handler.
 */
public abstract class ConnectionAdapter implements Configurable {

	private String name;
	private Map<String, String> parameters = new LinkedHashMap<>();

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getParameter(String key) {
		return parameters.get(key);
	}

	@Override
	public Map<String, String> getParameters() {
		return parameters;
	}

	@Override
	public void setParameters(Map<String, String> parameters) {
		this.parameters = new LinkedHashMap<>(parameters);
	}

	/** The test of the connection its dialog offers, or null for none. */
	public TestConfigurableAction getTestAction() {
		return null;
	}
}
