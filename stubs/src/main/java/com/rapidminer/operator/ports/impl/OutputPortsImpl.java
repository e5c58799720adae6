// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.impl;

import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.OutputPorts;
import com.rapidminer.operator.ports.PortOwner;

/**
 * The output ports of one owner.
 */
public class OutputPortsImpl extends AbstractPorts<OutputPort> implements OutputPorts {

	public OutputPortsImpl(PortOwner owner) {
		super(owner);
	}

	@Override
	protected OutputPort newPort(String name) {
		return new OutputPortImpl(this, name, true);
	}
}
