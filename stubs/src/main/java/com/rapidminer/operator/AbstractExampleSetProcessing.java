// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetPassThroughRule;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.ports.metadata.SetRelation;
import com.rapidminer.parameter.UndefinedParameterError;

/**
 * An operator that changes an example set: it applies itself to a clone of its input and also
 * passes the original on.
 */
public abstract class AbstractExampleSetProcessing extends Operator {

	private final InputPort exampleSetInput = getInputPorts().createPort("example set input");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");
	private final OutputPort originalOutput = getOutputPorts().createPort("original");

	public AbstractExampleSetProcessing(OperatorDescription description) {
		super(description);
		exampleSetInput.addPrecondition(new com.rapidminer.operator.ports.metadata.ExampleSetPrecondition(exampleSetInput));
		getTransformer().addRule(new ExampleSetPassThroughRule(exampleSetInput, exampleSetOutput, SetRelation.EQUAL) {

			@Override
			public MetaData modifyMetaData(MetaData metaData) {
				if (metaData instanceof ExampleSetMetaData) {
					try {
						return AbstractExampleSetProcessing.this.modifyMetaData((ExampleSetMetaData) metaData);
					} catch (UndefinedParameterError e) {
						return metaData;
					}
				}
				return metaData;
			}
		});
		getTransformer().addPassThroughRule(exampleSetInput, originalOutput);
	}

	/** The metadata of the result; by default that of the input. */
	protected MetaData modifyMetaData(ExampleSetMetaData metaData) throws UndefinedParameterError {
		return metaData;
	}

	public abstract ExampleSet apply(ExampleSet exampleSet) throws OperatorException;

	/** Whether apply changes the data rows, not only the attributes. */
	public boolean writesIntoExistingData() {
		return true;
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet input = exampleSetInput.getData(ExampleSet.class);
		ExampleSet result = apply((ExampleSet) input.clone());
		originalOutput.deliver(input);
		exampleSetOutput.deliver(result);
	}

	public InputPort getExampleSetInputPort() {
		return exampleSetInput;
	}

	public OutputPort getExampleSetOutputPort() {
		return exampleSetOutput;
	}

	/** The example set input port. */
	public InputPort getInputPort() {
		return exampleSetInput;
	}
}
