// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.metadata;

import com.rapidminer.operator.ports.OutputPort;

/**
 * Delivers new example set metadata, filled by {@link #modifyMetaData(ExampleSetMetaData)}.
 */
public class GenerateNewExampleSetMDRule extends GenerateNewMDRule {

	public GenerateNewExampleSetMDRule(OutputPort outputPort) {
		super(outputPort, new ExampleSetMetaData());
	}

	@Override
	public MetaData modifyMetaData(MetaData unmodifiedMetaData) {
		return modifyMetaData((ExampleSetMetaData) unmodifiedMetaData);
	}

	public MetaData modifyMetaData(ExampleSetMetaData unmodifiedMetaData) {
		return unmodifiedMetaData;
	}
}
