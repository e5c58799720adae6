// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.datatable;

/**
 * A row of a data table: one number per column.
 */
public class SimpleDataTableRow {

	private final double[] values;

	public SimpleDataTableRow(double[] values) {
		this.values = values;
	}

	/** A copy of the row. */
	public SimpleDataTableRow(SimpleDataTableRow row) {
		this(row.values.clone());
	}

	public int getNumberOfValues() {
		return values.length;
	}

	public double getValue(int index) {
		return values[index];
	}
}
