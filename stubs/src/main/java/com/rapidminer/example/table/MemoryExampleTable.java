// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example.table;

import java.util.ArrayList;
import java.util.List;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.set.SimpleExampleSet;

/**
 * An example table kept in memory.
 */
public class MemoryExampleTable implements GrowingExampleTable {

	private static final long serialVersionUID = 1L;

	private final List<Attribute> attributes = new ArrayList<>();
	private final List<DataRow> rows = new ArrayList<>();

	public MemoryExampleTable(List<Attribute> attributes) {
		for (Attribute attribute : attributes) {
			addAttribute(attribute);
		}
	}

	@Override
	public int size() {
		return rows.size();
	}

	@Override
	public DataRow getDataRow(int index) {
		return rows.get(index);
	}

	@Override
	public void addDataRow(DataRow row) {
		rows.add(row);
	}

	@Override
	public Attribute[] getAttributes() {
		return attributes.toArray(new Attribute[0]);
	}

	@Override
	public int getAttributeCount() {
		return attributes.size();
	}

	@Override
	public synchronized int addAttribute(Attribute attribute) {
		attribute.setTableIndex(attributes.size());
		attributes.add(attribute);
		return attribute.getTableIndex();
	}

	@Override
	public void removeAttribute(Attribute attribute) {
		int index = attribute.getTableIndex();
		if (index >= 0 && index < attributes.size()) {
			attributes.set(index, null);
		}
	}

	@Override
	public ExampleSet createExampleSet() {
		return new SimpleExampleSet(this);
	}
}
