// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example;

import java.util.LinkedHashMap;
import java.util.Map;

import com.rapidminer.operator.ResultObjectAdapter;

/**
 * A weight per attribute name. It starts with weight 1 for each regular attribute of the example
 * set it is made for.
 */
public class AttributeWeights extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final Map<String, Double> weights = new LinkedHashMap<>();

	public AttributeWeights(ExampleSet exampleSet) {
		for (Attribute attribute : exampleSet.getAttributes()) {
			weights.put(attribute.getName(), 1d);
		}
	}

	public void setWeight(String name, double weight) {
		weights.put(name, weight);
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("AttributeWeights:");
		weights.forEach((name, weight) -> text.append("\n").append(name).append(": ").append(weight));
		return text.toString();
	}
}
