// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports;

import java.util.ArrayList;
import java.util.List;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.ports.metadata.MDTransformationRule;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.ports.metadata.SimplePrecondition;

/**
 * Keeps pairs of an input and an output port named "NAME n", with one free pair after the last
 * connected one.
 */
public class PortPairExtender extends GrowingPortExtender {

	/** An input port and the output port it passes to. */
	public static class PortPair {

		private final InputPort inputPort;
		private final OutputPort outputPort;

		public PortPair(InputPort inputPort, OutputPort outputPort) {
			this.inputPort = inputPort;
			this.outputPort = outputPort;
		}

		public InputPort getInputPort() {
			return inputPort;
		}

		public OutputPort getOutputPort() {
			return outputPort;
		}
	}

	private final InputPorts inPorts;
	private final OutputPorts outPorts;
	private final List<PortPair> managedPairs = new ArrayList<>();
	private final MetaData preconditionMetaData;

	public PortPairExtender(String name, InputPorts inPorts, OutputPorts outPorts) {
		this(name, inPorts, outPorts, null);
	}

	/** Each new input port gets an optional precondition of the metadata, when one is given. */
	public PortPairExtender(String name, InputPorts inPorts, OutputPorts outPorts, MetaData preconditionMetaData) {
		super(name, List.of(inPorts, outPorts));
		this.preconditionMetaData = preconditionMetaData;
		this.inPorts = inPorts;
		this.outPorts = outPorts;
	}

	@Override
	int rowCount() {
		return managedPairs.size();
	}

	@Override
	boolean isInUse(int row) {
		PortPair pair = managedPairs.get(row);
		return pair.inputPort.isConnected() || pair.outputPort.isConnected() || pair.inputPort.isLocked() || pair.outputPort.isLocked();
	}

	@Override
	void addRow(String portName) {
		InputPort inputPort = inPorts.createPort(portName);
		if (preconditionMetaData != null) {
			inputPort.addPrecondition(new SimplePrecondition(inputPort, preconditionMetaData, false));
		}
		managedPairs.add(new PortPair(inputPort, outPorts.createPort(portName)));
	}

	@Override
	void removeLastRow() {
		PortPair pair = managedPairs.remove(managedPairs.size() - 1);
		inPorts.removePort(pair.inputPort);
		outPorts.removePort(pair.outputPort);
	}

	public List<PortPair> getManagedPairs() {
		return managedPairs;
	}

	/** Copies each input's metadata to its output. */
	public MDTransformationRule makePassThroughRule() {
		return () -> {
			for (PortPair pair : managedPairs) {
				MetaData metaData = pair.inputPort.getMetaData();
				pair.outputPort.deliverMD(metaData == null ? null : metaData.clone());
			}
		};
	}

	/** Passes each input's data to its output. */
	public void passDataThrough() {
		for (PortPair pair : managedPairs) {
			IOObject data = pair.inputPort.getRawData();
			pair.outputPort.deliver(data);
		}
	}
}
