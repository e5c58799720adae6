// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.config;

/**
 * A configurable that cannot be found or made.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
