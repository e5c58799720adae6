// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports;

import java.util.List;

import com.rapidminer.operator.IOObject;

/**
 * A growing group of output ports.
 */
public class OutputPortExtender extends SinglePortExtender<OutputPort> {

	public OutputPortExtender(String name, Ports<OutputPort> ports) {
		super(name, ports);
	}

	/** Delivers the objects to the ports in order. */
	public void deliver(List<? extends IOObject> objects) {
		List<OutputPort> ports = getManagedPorts();
		for (int i = 0; i < ports.size(); i++) {
			ports.get(i).deliver(i < objects.size() ? objects.get(i) : null);
		}
	}
}
