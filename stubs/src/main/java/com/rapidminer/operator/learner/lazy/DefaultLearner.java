// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.learner.lazy;

import java.util.LinkedHashMap;
import java.util.Map;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.Model;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;

/**
 * The host's plainest learner: it learns the mode of a nominal label, or the average of a
 * numerical one, over the examples where the label is known.
 */
public class DefaultLearner extends Operator {

	private final InputPort trainingInput = getInputPorts().createPort("training set", ExampleSet.class);
	private final OutputPort modelOutput = getOutputPorts().createPort("model");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set");

	public DefaultLearner(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(modelOutput, Model.class);
		getTransformer().addPassThroughRule(trainingInput, exampleSetOutput);
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet set = trainingInput.getData(ExampleSet.class);
		Attribute label = set.getAttributes().getLabel();
		if (label == null) {
			throw new UserError(this, 105);
		}
		Map<String, Integer> counts = new LinkedHashMap<>();
		double sum = 0;
		int known = 0;
		for (Example example : set) {
			double value = example.getValue(label);
			if (!Double.isNaN(value)) {
				sum += value;
				known++;
				counts.merge(example.getValueAsString(label), 1, Integer::sum);
			}
		}
		String mode = counts.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
		modelOutput.deliver(new DefaultModel(set, label.isNominal() ? mode : null, sum / known));
		exampleSetOutput.deliver(set);
	}
}
