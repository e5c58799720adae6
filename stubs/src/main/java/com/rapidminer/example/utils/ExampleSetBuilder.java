// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example.utils;

import java.util.Arrays;
import java.util.List;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.DoubleArrayDataRow;
import com.rapidminer.example.table.MemoryExampleTable;

/**
 * Builds an example set of the attributes, with a number of rows of missing values.
 */
public class ExampleSetBuilder {

	private final List<Attribute> attributes;
	private int size;

	ExampleSetBuilder(List<Attribute> attributes) {
		this.attributes = attributes;
	}

	public ExampleSetBuilder withBlankSize(int size) {
		this.size = size;
		return this;
	}

	public ExampleSet build() {
		MemoryExampleTable table = new MemoryExampleTable(attributes);
		for (int i = 0; i < size; i++) {
			double[] values = new double[attributes.size()];
			Arrays.fill(values, Double.NaN);
			table.addDataRow(new DoubleArrayDataRow(values));
		}
		return table.createExampleSet();
	}
}
