// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.metadata;

import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.ports.OutputPort;

/**
 * Delivers new metadata of a class, or a copy of given metadata, changed by
 * {@link #modifyMetaData(MetaData)}.
 */
public class GenerateNewMDRule implements MDTransformationRule {

	private final OutputPort outputPort;
	private final MetaData unmodifiedMetaData;

	public GenerateNewMDRule(OutputPort outputPort, Class<? extends IOObject> generatedClass) {
		this(outputPort, ExampleSet.class.isAssignableFrom(generatedClass) ? unknownExampleSet() : new MetaData(generatedClass));
	}

	/** Example set metadata of which no attribute is known yet. */
	private static MetaData unknownExampleSet() {
		ExampleSetMetaData metaData = new ExampleSetMetaData();
		metaData.attributesAreSuperset();
		return metaData;
	}

	public GenerateNewMDRule(OutputPort outputPort, MetaData unmodifiedMetaData) {
		this.outputPort = outputPort;
		this.unmodifiedMetaData = unmodifiedMetaData;
	}

	@Override
	public void transformMD() {
		MetaData metaData = modifyMetaData(unmodifiedMetaData.clone());
		if (metaData != null) {
			metaData.addToHistory(outputPort);
		}
		outputPort.deliverMD(metaData);
	}

	public MetaData modifyMetaData(MetaData unmodifiedMetaData) {
		return unmodifiedMetaData;
	}
}
