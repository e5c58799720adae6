// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.preprocessing;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Attributes;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.AbstractModel;
import com.rapidminer.operator.OperatorException;

/**
 * A model that changes the attributes of example sets. Applied, it works on a copy of the set:
 * either it changes the data ({@link #applyOnData(ExampleSet)}), or, as a view, it puts attributes
 * in place ({@link #getTargetAttributes(ExampleSet)}) whose values it computes on reading
 * ({@link #getValue(Attribute, double)}).
 */
public abstract class PreprocessingModel extends AbstractModel {

	private static final long serialVersionUID = 1L;

	private boolean showProgress;
	private boolean createView;

	public PreprocessingModel(ExampleSet exampleSet) {
		super(exampleSet);
	}

	/** A copy of the example set with this model applied, as a view when asked. */
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		ExampleSet result = (ExampleSet) exampleSet.clone();
		if (createView) {
			getTargetAttributes(result);
			return result;
		}
		return applyOnData(result);
	}

	/** Changes the data of the example set and returns it. */
	public abstract ExampleSet applyOnData(ExampleSet exampleSet) throws OperatorException;

	/** Puts the view attributes in place of the ones this model changes, and returns the attributes. */
	public abstract Attributes getTargetAttributes(ExampleSet parentSet);

	/** The value a view attribute shows for the value of its parent attribute. */
	public abstract double getValue(Attribute targetAttribute, double value);

	/** Whether nominal values must be mapped to those the model knows before it is applied. */
	protected abstract boolean needsRemapping();

	public boolean getShowProgress() {
		return showProgress;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	public void setCreateView(boolean createView) {
		this.createView = createView;
	}

	@Override
	public String toString() {
		return getName();
	}
}
