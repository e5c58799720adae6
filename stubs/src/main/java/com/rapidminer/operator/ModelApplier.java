// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;

/**
 * The host's model applier: applies any model to a copy of the data.
 */
public class ModelApplier extends Operator {

	private final InputPort modelInput = getInputPorts().createPort("model", Model.class);
	private final InputPort exampleSetInput = getInputPorts().createPort("unlabelled data", ExampleSet.class);
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("labelled data");
	private final OutputPort modelOutput = getOutputPorts().createPort("model");

	public ModelApplier(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
		getTransformer().addPassThroughRule(modelInput, modelOutput);
	}

	@Override
	public void doWork() throws OperatorException {
		Model model = modelInput.getData(Model.class);
		if (model instanceof AbstractModel) {
			((AbstractModel) model).setOperator(this);
		}
		exampleSetOutput.deliver(model.apply((ExampleSet) exampleSetInput.getData(ExampleSet.class).clone()));
		modelOutput.deliver(model);
	}
}
