// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example.table;

import java.util.Arrays;

/**
 * A row holding its values in a double array that grows as columns are added.
 */
public class DoubleArrayDataRow extends DataRow {

	private static final long serialVersionUID = 1L;

	private double[] data;

	public DoubleArrayDataRow(double[] data) {
		this.data = data;
	}

	public double[] getData() {
		return data;
	}

	@Override
	public double get(int index, double defaultValue) {
		return index < data.length ? data[index] : defaultValue;
	}

	@Override
	public synchronized void set(int index, double value, double defaultValue) {
		if (index >= data.length) {
			int old = data.length;
			data = Arrays.copyOf(data, index + 1);
			Arrays.fill(data, old, data.length, defaultValue);
		}
		data[index] = value;
	}

	@Override
	public String toString() {
		return Arrays.toString(data);
	}
}
