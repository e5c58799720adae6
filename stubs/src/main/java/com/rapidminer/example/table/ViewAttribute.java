// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example.table;

import com.rapidminer.example.Attribute;
import com.rapidminer.operator.preprocessing.PreprocessingModel;

/**
 * An attribute without a column of its own: a preprocessing model computes its values from those
 * of a parent attribute.
 */
public class ViewAttribute extends AbstractAttribute {

	private static final long serialVersionUID = 1L;

	private final PreprocessingModel model;
	private final Attribute parent;

	public ViewAttribute(PreprocessingModel model, Attribute parent, String name, int valueType, NominalMapping mapping) {
		super(name, valueType);
		this.model = model;
		this.parent = parent;
		if (mapping != null) {
			setMapping(mapping);
		}
	}

	@Override
	public double getValue(DataRow row) {
		return model.getValue(this, parent.getValue(row));
	}
}
