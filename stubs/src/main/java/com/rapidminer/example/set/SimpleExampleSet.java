// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example.set;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Attributes;
import com.rapidminer.example.Example;
import com.rapidminer.example.table.ExampleTable;

/**
 * An example set that shows all rows of its table through its own attributes.
 */
public class SimpleExampleSet extends AbstractExampleSet {

	private static final long serialVersionUID = 1L;

	private final ExampleTable table;
	private final Attributes attributes;

	/** All the table's attributes, as regular attributes. */
	public SimpleExampleSet(ExampleTable table) {
		this.table = table;
		this.attributes = new Attributes();
		for (Attribute attribute : table.getAttributes()) {
			if (attribute != null) {
				attributes.addRegular((Attribute) attribute.clone());
			}
		}
	}

	public SimpleExampleSet(SimpleExampleSet other) {
		this.table = other.table;
		this.attributes = other.attributes.clone();
		getAnnotations().putAll(other.getAnnotations());
		setSource(other.getSource());
	}

	@Override
	public Attributes getAttributes() {
		return attributes;
	}

	@Override
	public int size() {
		return table.size();
	}

	@Override
	public Example getExample(int index) {
		return new Example(table.getDataRow(index), this);
	}

	@Override
	public ExampleTable getExampleTable() {
		return table;
	}
}
