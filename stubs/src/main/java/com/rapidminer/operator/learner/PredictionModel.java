// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.learner;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Attributes;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.AttributeFactory;
import com.rapidminer.example.table.NominalMapping;
import com.rapidminer.operator.AbstractModel;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.tools.Ontology;

/**
 * A model that predicts the label: applied, it adds a prediction attribute of the label's type
 * and fills it.
 */
public abstract class PredictionModel extends AbstractModel {

	private static final long serialVersionUID = 1L;

	private final String labelName;
	private final int labelType;

	protected PredictionModel(ExampleSet trainingExampleSet) {
		super(trainingExampleSet);
		Attribute label = trainingExampleSet.getAttributes().getLabel();
		this.labelName = label.getName();
		this.labelType = label.getValueType();
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		Attribute predictedLabel = AttributeFactory.createAttribute("prediction(" + labelName + ")", labelType);
		exampleSet.getExampleTable().addAttribute(predictedLabel);
		exampleSet.getAttributes().setSpecialAttribute(predictedLabel, Attributes.PREDICTION_NAME);
		return performPrediction(exampleSet, predictedLabel);
	}

	/**
	 * Adds the prediction attribute of the label to the example set and, for a nominal label, a
	 * confidence attribute for each of its values; all of them start missing.
	 */
	public static Attribute createPredictedLabel(ExampleSet exampleSet, Attribute label) {
		Attribute predictedLabel = AttributeFactory.createAttribute("prediction(" + label.getName() + ")", label.getValueType());
		if (label.isNominal()) {
			predictedLabel.setMapping((NominalMapping) label.getMapping().clone());
		}
		exampleSet.getExampleTable().addAttribute(predictedLabel);
		exampleSet.getAttributes().setSpecialAttribute(predictedLabel, Attributes.PREDICTION_NAME);
		if (label.isNominal()) {
			for (String value : predictedLabel.getMapping().getValues()) {
				Attribute confidence = AttributeFactory.createAttribute("confidence(" + value + ")", Ontology.REAL);
				exampleSet.getExampleTable().addAttribute(confidence);
				exampleSet.getAttributes().setSpecialAttribute(confidence, Attributes.CONFIDENCE_NAME + "_" + value);
			}
		}
		return predictedLabel;
	}

	/** Fills the predicted label of each example. */
	public abstract ExampleSet performPrediction(ExampleSet exampleSet, Attribute predictedLabel) throws OperatorException;
}
