// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports;

import java.util.List;

import com.rapidminer.operator.ports.metadata.MDTransformationRule;
import com.rapidminer.operator.ports.metadata.MetaData;

/**
 * Keeps output ports named "NAME n", each paired with an input port of that name in every one of
 * several input port groups (e.g. the inner sinks of each subprocess).
 */
public class MultiInputPortPairExtender extends MultiPortPairExtender<OutputPort, InputPort> {

	public MultiInputPortPairExtender(String name, Ports<OutputPort> outPorts, InputPorts[] inPortsArray) {
		super(name, outPorts, List.of(inPortsArray));
	}

	/** Gives each output the metadata of the first of its inputs that has some. */
	public MDTransformationRule makePassThroughRule() {
		return () -> {
			for (int i = 0; i < getSingles().size(); i++) {
				MetaData metaData = getMultis().get(i).stream().map(InputPort::getMetaData).filter(data -> data != null).findFirst().orElse(null);
				getSingles().get(i).deliverMD(metaData == null ? null : metaData.clone());
			}
		};
	}

	/** Passes the data of each input in the group of the index to its output. */
	public void passDataThrough(int inputGroupIndex) {
		for (int i = 0; i < getSingles().size(); i++) {
			getSingles().get(i).deliver(getMultis().get(i).get(inputGroupIndex).getRawData());
		}
	}
}
