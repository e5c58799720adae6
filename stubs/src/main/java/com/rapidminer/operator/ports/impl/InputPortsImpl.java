// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.impl;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.InputPorts;
import com.rapidminer.operator.ports.PortOwner;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.ports.metadata.SimplePrecondition;

/**
 * The input ports of one owner.
 */
public class InputPortsImpl extends AbstractPorts<InputPort> implements InputPorts {

	public InputPortsImpl(PortOwner owner) {
		super(owner);
	}

	@Override
	protected InputPort newPort(String name) {
		return new InputPortImpl(this, name, true);
	}

	@Override
	public InputPort createPort(String name, Class<? extends IOObject> desiredClass) {
		return createPort(name, new MetaData(desiredClass));
	}

	@Override
	public InputPort createPort(String name, MetaData precondition) {
		InputPort port = createPort(name);
		port.addPrecondition(new SimplePrecondition(port, precondition));
		return port;
	}
}
