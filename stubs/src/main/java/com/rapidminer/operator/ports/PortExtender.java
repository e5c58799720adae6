// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports;

/**
 * Grows and shrinks a group of ports as they are connected.
 */
public interface PortExtender {

	String getNamePrefix();

	void ensureMinimumNumberOfPorts(int minimum);
}
