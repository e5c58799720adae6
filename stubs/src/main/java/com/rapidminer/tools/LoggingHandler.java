// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools;

/**
 * Where an object writes its log messages.
 */
public interface LoggingHandler {

	default void logWarning(String message) {
		LogService.getRoot().warning(message);
	}
}
