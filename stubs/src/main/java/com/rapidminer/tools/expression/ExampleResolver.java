// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.expression;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;

/**
 * Resolves attribute names of an example set, and holds the example whose values they give.
 */
public class ExampleResolver {

	private final ExampleSet exampleSet;
	private Example example;

	public ExampleResolver(ExampleSet exampleSet) {
		this.exampleSet = exampleSet;
	}

	/** The attribute of that name, or null. */
	public Attribute getAttribute(String name) {
		return exampleSet.getAttributes().get(name);
	}

	public void bind(Example example) {
		this.example = example;
	}

	public Example getExample() {
		return example;
	}
}
