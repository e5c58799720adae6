// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example;

/**
 * A column of an example set.
 */
public interface Attribute {

	/** The value type, one of the {@link com.rapidminer.tools.Ontology} constants. */
	int getValueType();
}
