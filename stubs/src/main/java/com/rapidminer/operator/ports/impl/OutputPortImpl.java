// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.impl;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.Port;
import com.rapidminer.operator.ports.Ports;
import com.rapidminer.operator.ports.metadata.MetaData;

/**
 * A plain output port; what it is given passes on to the connected input port at once.
 */
public class OutputPortImpl extends AbstractPort implements OutputPort {

	private InputPort destination;

	public OutputPortImpl(Ports<? extends Port> owner, String name, boolean simulatesStack) {
		super(owner, name, simulatesStack);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Ports<OutputPort> getPorts() {
		return (Ports<OutputPort>) super.getPorts();
	}

	@Override
	public void deliver(IOObject object) {
		setData(object);
		if (destination != null) {
			destination.receive(object);
		}
	}

	@Override
	public void deliverMD(MetaData metaData) {
		setMetaData(metaData);
		if (destination != null) {
			destination.receiveMD(metaData);
		}
	}

	@Override
	public void connectTo(InputPort inputPort) {
		// This stub quietly drops an existing connection at either end before connecting, whereas
		// the host platform refuses with an exception when either port is already connected.
		if (destination != null) {
			disconnect();
		}
		if (inputPort.getSource() != null) {
			inputPort.getSource().disconnect();
		}
		destination = inputPort;
		((AbstractInputPort) inputPort).connect(this);
		getPorts().fireUpdate();
		inputPort.getPorts().fireUpdate();
	}

	@Override
	public void disconnect() {
		if (destination != null) {
			InputPort old = destination;
			((AbstractInputPort) old).connect(null);
			destination = null;
			getPorts().fireUpdate();
			old.getPorts().fireUpdate();
		}
	}

	@Override
	public InputPort getDestination() {
		return destination;
	}

	@Override
	public boolean isConnected() {
		return destination != null;
	}
}
