// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports;

import java.util.List;

import com.rapidminer.operator.ports.metadata.MDTransformationRule;
import com.rapidminer.operator.ports.metadata.MetaData;

/**
 * Keeps input ports named "NAME n", each paired with an output port of that name in every one of
 * several output port groups (e.g. the inner sources of each subprocess).
 */
public class MultiOutputPortPairExtender extends MultiPortPairExtender<InputPort, OutputPort> {

	public MultiOutputPortPairExtender(String name, Ports<InputPort> inPorts, OutputPorts[] outPortsArray) {
		super(name, inPorts, List.of(outPortsArray));
	}

	/** Copies each input's metadata to its outputs in every group. */
	public MDTransformationRule makePassThroughRule() {
		return () -> {
			for (int i = 0; i < getSingles().size(); i++) {
				MetaData metaData = getSingles().get(i).getMetaData();
				for (OutputPort outputPort : getMultis().get(i)) {
					outputPort.deliverMD(metaData == null ? null : metaData.clone());
				}
			}
		};
	}

	/** Passes each input's data to its output in the group of the index. */
	public void passDataThrough(int outputGroupIndex) {
		for (int i = 0; i < getSingles().size(); i++) {
			getMultis().get(i).get(outputGroupIndex).deliver(getSingles().get(i).getRawData());
		}
	}
}
