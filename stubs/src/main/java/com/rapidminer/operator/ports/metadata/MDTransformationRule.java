// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.metadata;

/**
 * Computes the metadata of output ports from that of input ports.
 */
public interface MDTransformationRule {

	void transformMD();
}
