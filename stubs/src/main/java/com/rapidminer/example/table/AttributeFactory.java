// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example.table;

import com.rapidminer.example.Attribute;

/**
 * Creates attributes of a value type.
 */
public class AttributeFactory {

	private static int nameCounter = 0;

	public static Attribute createAttribute(String name, int valueType) {
		return new AbstractAttribute(name, valueType);
	}

	/** An attribute with a generated name. */
	public static Attribute createAttribute(int valueType) {
		return createAttribute("gensym" + (nameCounter++), valueType);
	}

	/** A copy of the attribute with a new name and without a table column. */
	public static Attribute createAttribute(Attribute attribute, String name) {
		Attribute clone = (Attribute) attribute.clone();
		clone.setName(name);
		clone.setTableIndex(-1);
		return clone;
	}
}
