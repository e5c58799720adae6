// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

/**
 * Whether a process keeps the metadata of the data that passed its ports.
 */
public enum DebugMode {
	DEBUG_OFF, COLLECT_METADATA_AFTER_EXECUTION
}
