// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.metadata;

import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;

/**
 * Passes an input's metadata on to an output, changed by {@link #modifyMetaData(MetaData)}.
 */
public class PassThroughRule implements MDTransformationRule {

	private final InputPort inputPort;
	private final OutputPort outputPort;
	private final boolean optional;

	public PassThroughRule(InputPort inputPort, OutputPort outputPort, boolean optional) {
		this.inputPort = inputPort;
		this.outputPort = outputPort;
		this.optional = optional;
	}

	@Override
	public void transformMD() {
		MetaData metaData = inputPort.getMetaData();
		if (metaData != null) {
			metaData = modifyMetaData(metaData.clone());
			metaData.addToHistory(outputPort);
			outputPort.deliverMD(metaData);
		} else {
			outputPort.deliverMD(null);
		}
	}

	public MetaData modifyMetaData(MetaData metaData) {
		return metaData;
	}

	public boolean isOptional() {
		return optional;
	}
}
