// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.io;

import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.MetaData;

/**
 * An operator that reads an example set and delivers it at its port "output".
 */
public abstract class AbstractExampleSource extends Operator {

	private final OutputPort output = getOutputPorts().createPort("output");

	public AbstractExampleSource(OperatorDescription description) {
		super(description);
		getTransformer().addRule(() -> output.deliverMD(getGeneratedMetaData()));
	}

	/**
	 * The metadata of the example set: that of the data read now, or, where it cannot be read yet,
	 * an example set of unknown attributes.
	 */
	public MetaData getGeneratedMetaData() {
		try {
			return MetaData.forIOObject(createExampleSet());
		} catch (OperatorException | RuntimeException e) {
			ExampleSetMetaData metaData = new ExampleSetMetaData();
			metaData.attributesAreSuperset();
			return metaData;
		}
	}

	/** The example set read. */
	public abstract ExampleSet createExampleSet() throws OperatorException;

	@Override
	public void doWork() throws OperatorException {
		output.deliver(createExampleSet());
	}
}
