// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.error;

import com.rapidminer.example.Attribute;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;
import com.rapidminer.tools.Ontology;

/**
 * Thrown when an attribute has a value type other than the one needed.
 */
public class AttributeWrongTypeError extends UserError {

	private static final long serialVersionUID = 1L;

	public AttributeWrongTypeError(Operator operator, Attribute attribute, int... expectedTypes) {
		super(operator, "attribute_wrong_type", attribute.getName(), Ontology.VALUE_TYPE_NAMES[attribute.getValueType()],
				expectedTypes.length == 0 ? "" : Ontology.VALUE_TYPE_NAMES[expectedTypes[0]]);
	}
}
