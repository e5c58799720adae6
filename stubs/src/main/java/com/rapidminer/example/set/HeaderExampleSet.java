// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example.set;

import com.rapidminer.example.Attributes;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.ExampleTable;

/**
 * The attributes of an example set without its rows, as a model keeps them of its training data.
 */
public class HeaderExampleSet extends AbstractExampleSet {

	private static final long serialVersionUID = 1L;

	private final Attributes attributes;

	public HeaderExampleSet(ExampleSet exampleSet) {
		this.attributes = exampleSet.getAttributes().clone();
	}

	public HeaderExampleSet(HeaderExampleSet exampleSet) {
		this((ExampleSet) exampleSet);
	}

	@Override
	public Attributes getAttributes() {
		return attributes;
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public Example getExample(int index) {
		throw new IndexOutOfBoundsException("A header has no examples");
	}

	@Override
	public ExampleTable getExampleTable() {
		return null;
	}

	@Override
	public HeaderExampleSet clone() {
		return new HeaderExampleSet(this);
	}
}
