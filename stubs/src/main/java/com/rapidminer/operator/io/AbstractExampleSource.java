// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.io;

import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ports.OutputPort;

/**
 * An operator that reads an example set and delivers it at its port "output".
 */
public abstract class AbstractExampleSource extends Operator {

	private final OutputPort output = getOutputPorts().createPort("output");

	public AbstractExampleSource(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(output, ExampleSet.class);
	}

	/** The example set read. */
	public abstract ExampleSet createExampleSet() throws OperatorException;

	@Override
	public void doWork() throws OperatorException {
		output.deliver(createExampleSet());
	}
}
