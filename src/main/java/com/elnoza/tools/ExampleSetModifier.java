package com.elnoza.tools;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.AttributeFactory;

/**
 * Changes the attributes of example sets.
 */
public class ExampleSetModifier {

	/**
	 * Adds a new regular attribute with a column of its own in the set's table, all values missing.
	 * 
	 * @param replaceExisting
	 *            whether an attribute of that name is removed first; otherwise it is an error
	 * @return the new attribute
	 */
	public static Attribute createAttribute(ExampleSet exampleSet, String name, int valueType, boolean replaceExisting) {
		Attribute existing = exampleSet.getAttributes().get(name);
		if (existing != null) {
			if (!replaceExisting) {
				throw new IllegalArgumentException("Attribute " + name + " exists already");
			}
			exampleSet.getAttributes().remove(existing);
		}
		Attribute attribute = AttributeFactory.createAttribute(name, valueType);
		exampleSet.getExampleTable().addAttribute(attribute);
		exampleSet.getAttributes().addRegular(attribute);
		return attribute;
	}
}
