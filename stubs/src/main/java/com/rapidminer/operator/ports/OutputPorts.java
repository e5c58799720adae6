// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports;

/**
 * The output ports of one owner.
 */
public interface OutputPorts extends Ports<OutputPort> {
}
