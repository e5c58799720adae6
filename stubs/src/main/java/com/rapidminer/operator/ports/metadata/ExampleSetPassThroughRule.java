// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.metadata;

import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;

/**
 * Passes an example set's metadata on, changed by {@link #modifyExampleSet(ExampleSetMetaData)}.
 */
public class ExampleSetPassThroughRule extends PassThroughRule {

	private final SetRelation attributeSetRelation;

	public ExampleSetPassThroughRule(InputPort inputPort, OutputPort outputPort, SetRelation attributeSetRelation) {
		super(inputPort, outputPort, false);
		this.attributeSetRelation = attributeSetRelation;
	}

	@Override
	public MetaData modifyMetaData(MetaData metaData) {
		if (metaData instanceof ExampleSetMetaData) {
			ExampleSetMetaData emd = (ExampleSetMetaData) metaData;
			if (attributeSetRelation == SetRelation.SUBSET) {
				emd.attributesAreSubset();
			} else if (attributeSetRelation == SetRelation.SUPERSET) {
				emd.attributesAreSuperset();
			}
			try {
				return modifyExampleSet(emd);
			} catch (UndefinedParameterError e) {
				return emd;
			}
		}
		return metaData;
	}

	public ExampleSetMetaData modifyExampleSet(ExampleSetMetaData metaData) throws UndefinedParameterError {
		return metaData;
	}
}
