// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.expression;

import com.rapidminer.tools.Ontology;

/**
 * The type of an expression's value, with the value type of an attribute that holds it.
 */
public enum ExpressionType {
	INTEGER(Ontology.INTEGER), DOUBLE(Ontology.REAL), STRING(Ontology.POLYNOMINAL);

	private final int attributeType;

	ExpressionType(int attributeType) {
		this.attributeType = attributeType;
	}

	/** The {@link Ontology} value type of an attribute of this type. */
	public int getAttributeType() {
		return attributeType;
	}
}
