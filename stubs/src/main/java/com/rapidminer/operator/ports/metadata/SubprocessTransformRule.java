// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.metadata;

import com.rapidminer.operator.ExecutionUnit;

/**
 * Runs the metadata rules of a subprocess's operators.
 */
public class SubprocessTransformRule implements MDTransformationRule {

	private final ExecutionUnit subprocess;

	public SubprocessTransformRule(ExecutionUnit subprocess) {
		this.subprocess = subprocess;
	}

	@Override
	public void transformMD() {
		subprocess.transformMetaData();
	}
}
