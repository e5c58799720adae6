// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.metadata;

/**
 * A demand on the metadata an input port receives.
 */
public interface Precondition {

	/** Checks the received metadata and adds errors to the port. */
	void check(MetaData metaData);

	String getDescription();

	MetaData getExpectedMetaData();
}
