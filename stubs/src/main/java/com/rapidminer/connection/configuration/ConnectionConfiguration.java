// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.connection.configuration;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a connection is: its name, its type, and its settings by key.
 */
public class ConnectionConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String type;
	private Map<String, String> values = new LinkedHashMap<>();

	/** For reading a configuration back from JSON. */
	protected ConnectionConfiguration() {
	}

	public ConnectionConfiguration(String name, String type, Map<String, String> values) {
		this.name = name;
		this.type = type;
		this.values.putAll(values);
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Map<String, String> getValues() {
		return values;
	}
}
