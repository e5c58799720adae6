/*
 * Checks example set metadata at an input port against an attribute named by an operator
 * parameter, adding errors to the port instead of throwing. check returns early for other metadata
 * and for an undefined or empty parameter, then looks the attribute up by name and tests its value
 * type. getExpectedMetaData and getDescription describe the demand to the metadata framework.
 */
package com.elnoza.process.ports.metadata;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.ProcessSetupError.Severity;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.ports.metadata.MetaDataInfo;
import com.rapidminer.operator.ports.metadata.Precondition;
import com.rapidminer.operator.ports.metadata.SimpleMetaDataError;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.tools.Ontology;

/**
 * Demands that the example set at the port holds the attribute a parameter names, of the given
 * value type. Nothing is demanded while the parameter is unset or no example set arrives.
 */
public class AttributeParameterPrecondition implements Precondition {

	private final InputPort inputPort;
	private final Operator operator;
	private final String parameterKey;
	/**
	 * An Ontology value type; the attribute passes when its own type is this one or a subtype of
	 * it.
	 */
	private final int valueType;

	public AttributeParameterPrecondition(InputPort inputPort, Operator operator, String parameterKey, int valueType) {
		this.inputPort = inputPort;
		this.operator = operator;
		this.parameterKey = parameterKey;
		this.valueType = valueType;
	}

	@Override
	public void check(MetaData metaData) {
		if (!(metaData instanceof ExampleSetMetaData)) {
			return;
		}
		String name;
		try {
			name = operator.getParameterAsString(parameterKey);
		} catch (UndefinedParameterError e) {
			return;
		}
		if (name == null || name.isEmpty()) {
			return;
		}
		ExampleSetMetaData exampleSetMetaData = (ExampleSetMetaData) metaData;
		AttributeMetaData attribute = exampleSetMetaData.getAttributeByName(name);
		// Metadata may know the attribute set only in part, so a missing attribute is an error
		// only when containsAttributeName gives a definite NO; other answers add no error.
		if (attribute == null) {
			if (exampleSetMetaData.containsAttributeName(name) == MetaDataInfo.NO) {
				inputPort.addError(new SimpleMetaDataError(Severity.ERROR, inputPort, "missing_attribute", name));
			}
		} else if (!Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), valueType)) {
			// The message names the actual and demanded types by looking their codes up in
			// VALUE_TYPE_NAMES.
			inputPort.addError(new SimpleMetaDataError(Severity.ERROR, inputPort, "toolkit.attribute_wrong_type", name,
					Ontology.VALUE_TYPE_NAMES[attribute.getValueType()], Ontology.VALUE_TYPE_NAMES[valueType]));
		}
	}

	@Override
	public String getDescription() {
		return "expects an example set with the attribute given by " + parameterKey;
	}

	@Override
	public MetaData getExpectedMetaData() {
		// An empty example set metadata, with no attributes required.
		return new ExampleSetMetaData();
	}
}
