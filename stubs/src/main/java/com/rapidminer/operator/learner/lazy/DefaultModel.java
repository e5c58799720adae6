// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.learner.lazy;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.learner.PredictionModel;

/**
 * Predicts one value for every example: the mode of a nominal label or the average of a numerical
 * one.
 */
public class DefaultModel extends PredictionModel {

	private static final long serialVersionUID = 1L;

	private final String nominalValue;
	private final double value;

	public DefaultModel(ExampleSet trainingExampleSet, String nominalValue, double value) {
		super(trainingExampleSet);
		this.nominalValue = nominalValue;
		this.value = value;
	}

	@Override
	public ExampleSet performPrediction(ExampleSet exampleSet, Attribute predictedLabel) {
		for (Example example : exampleSet) {
			if (nominalValue != null) {
				example.setValue(predictedLabel, nominalValue);
			} else {
				example.setValue(predictedLabel, value);
			}
		}
		return exampleSet;
	}

	@Override
	public String toString() {
		return "Default model, predicting " + (nominalValue != null ? nominalValue : String.valueOf(value));
	}
}
