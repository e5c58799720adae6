// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.performance;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;

/**
 * The host's plainest evaluator: the accuracy of the prediction of a nominal label, or its root
 * mean squared error for a numerical one, over the examples where the label is known.
 */
public class PerformanceEvaluator extends Operator {

	private final InputPort labelledInput = getInputPorts().createPort("labelled data", ExampleSet.class);
	private final OutputPort performanceOutput = getOutputPorts().createPort("performance");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set");

	public PerformanceEvaluator(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(performanceOutput, PerformanceVector.class);
		getTransformer().addPassThroughRule(labelledInput, exampleSetOutput);
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet set = labelledInput.getData(ExampleSet.class);
		Attribute label = set.getAttributes().getLabel();
		Attribute prediction = set.getAttributes().getPredictedLabel();
		if (label == null || prediction == null) {
			throw new UserError(this, label == null ? 105 : 107);
		}
		double sum = 0;
		int count = 0;
		for (Example example : set) {
			if (!Double.isNaN(example.getValue(label))) {
				count++;
				if (label.isNominal()) {
					sum += example.getValueAsString(label).equals(example.getValueAsString(prediction)) ? 1 : 0;
				} else {
					double error = example.getValue(label) - example.getValue(prediction);
					sum += error * error;
				}
			}
		}
		PerformanceVector performance = new PerformanceVector();
		performance.addCriterion(new PerformanceCriterion(label.isNominal() ? "accuracy" : "root_mean_squared_error", sum, count, !label.isNominal()));
		performanceOutput.deliver(performance);
		exampleSetOutput.deliver(set);
	}
}
