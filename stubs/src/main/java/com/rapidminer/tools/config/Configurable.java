// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.config;

import java.util.Map;

/**
 * A named, typed set of settings, for example a connection to a server.
 */
public interface Configurable {

	String getTypeId();

	String getName();

	void setName(String name);

	/** The value of the setting, or null. */
	String getParameter(String key);

	Map<String, String> getParameters();

	void setParameters(Map<String, String> parameters);
}
