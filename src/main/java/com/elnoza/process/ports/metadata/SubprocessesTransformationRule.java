package com.elnoza.process.ports.metadata;

import com.rapidminer.operator.ExecutionUnit;
import com.rapidminer.operator.OperatorChain;
import com.rapidminer.operator.ports.metadata.MDTransformationRule;

/**
 * Passes the meta data through all subprocesses of a chain, in order.
 */
public class SubprocessesTransformationRule implements MDTransformationRule {

	private final OperatorChain chain;

	public SubprocessesTransformationRule(OperatorChain chain) {
		this.chain = chain;
	}

	@Override
	public void transformMD() {
		for (ExecutionUnit subprocess : chain.getSubprocesses()) {
			subprocess.transformMetaData();
		}
	}
}
