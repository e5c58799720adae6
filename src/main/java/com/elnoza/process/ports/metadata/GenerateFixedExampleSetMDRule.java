package com.elnoza.process.ports.metadata;

import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.GenerateNewMDRule;

/**
 * Delivers a copy of fixed example set metadata, for operators whose output columns never change.
 */
public class GenerateFixedExampleSetMDRule extends GenerateNewMDRule {

	public GenerateFixedExampleSetMDRule(OutputPort outputPort, ExampleSetMetaData metaData) {
		super(outputPort, metaData);
	}
}
