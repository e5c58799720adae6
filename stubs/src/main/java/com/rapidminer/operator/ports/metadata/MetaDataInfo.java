// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.metadata;

/**
 * A three-valued answer of metadata.
 */
public enum MetaDataInfo {
	YES, NO, UNKNOWN
}
