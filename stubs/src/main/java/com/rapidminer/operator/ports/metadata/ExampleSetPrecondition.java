// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.metadata;

import com.rapidminer.operator.ports.InputPort;

/**
 * Demands an example set, checked by {@link #makeAdditionalChecks(ExampleSetMetaData)}.
 */
public class ExampleSetPrecondition extends SimplePrecondition {

	public ExampleSetPrecondition(InputPort inputPort) {
		super(inputPort, new ExampleSetMetaData(), true);
	}

	@Override
	public void makeAdditionalChecks(MetaData metaData) {
		if (metaData instanceof ExampleSetMetaData) {
			makeAdditionalChecks((ExampleSetMetaData) metaData);
		}
	}

	public void makeAdditionalChecks(ExampleSetMetaData metaData) {
	}
}
