// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example;

import java.io.Serializable;
import java.util.Date;

import com.rapidminer.example.table.DataRow;
import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.Tools;

/**
 * One row of an example set, read through the set's attributes.
 */
public class Example implements Serializable {

	private static final long serialVersionUID = 1L;

	private final DataRow data;
	private final ExampleSet parentExampleSet;

	public Example(DataRow data, ExampleSet parentExampleSet) {
		this.data = data;
		this.parentExampleSet = parentExampleSet;
	}

	public DataRow getDataRow() {
		return data;
	}

	public Attributes getAttributes() {
		return parentExampleSet.getAttributes();
	}

	public double getValue(Attribute attribute) {
		return attribute.getValue(data);
	}

	public void setValue(Attribute attribute, double value) {
		attribute.setValue(data, value);
	}

	/** Sets a nominal value, adding it to the attribute's mapping. */
	public void setValue(Attribute attribute, String value) {
		setValue(attribute, value == null ? Double.NaN : attribute.getMapping().mapString(value));
	}

	public double getNumericalValue(Attribute attribute) {
		return getValue(attribute);
	}

	/** The nominal value; throws for a non-nominal attribute. */
	public String getNominalValue(Attribute attribute) {
		if (!attribute.isNominal()) {
			throw new AttributeTypeException("Attribute " + attribute.getName() + " is not nominal");
		}
		double value = getValue(attribute);
		return Double.isNaN(value) ? "?" : attribute.getMapping().mapIndex((int) value);
	}

	/** The value as text: "?" when missing, the mapped string, a date or a number. */
	public String getValueAsString(Attribute attribute) {
		double value = getValue(attribute);
		if (Double.isNaN(value)) {
			return "?";
		}
		if (attribute.isNominal()) {
			return attribute.getMapping().mapIndex((int) value);
		}
		if (attribute.isDateTime()) {
			return Tools.formatDateTime(new Date((long) value), attribute.getValueType() == Ontology.DATE ? "yyyy-MM-dd"
					: attribute.getValueType() == Ontology.TIME ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss");
		}
		return Tools.formatIntegerIfPossible(value);
	}

	/** Examples are equal when they show the same row. */
	@Override
	public boolean equals(Object o) {
		return o instanceof Example && ((Example) o).data == data;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(data);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		java.util.Iterator<Attribute> all = getAttributes().allAttributes();
		while (all.hasNext()) {
			builder.append(builder.length() == 0 ? "" : ", ").append(getValueAsString(all.next()));
		}
		return builder.toString();
	}
}
