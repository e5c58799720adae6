// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example.table;

import java.io.Serializable;

import com.rapidminer.example.Attribute;

/**
 * One row of an example table.
 */
public abstract class DataRow implements Serializable {

	private static final long serialVersionUID = 1L;

	public double get(Attribute attribute) {
		return attribute.getValue(this);
	}

	public void set(Attribute attribute, double value) {
		attribute.setValue(this, value);
	}

	/** The value in a column, or the default when the row has no such column. */
	public abstract double get(int index, double defaultValue);

	public abstract void set(int index, double value, double defaultValue);
}
