// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.metadata;

import com.rapidminer.operator.ProcessSetupError.Severity;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.parameter.ParameterHandler;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.tools.Ontology;

/**
 * Demands that the attribute a parameter names exists in the example set and has the value type.
 */
public class AttributeParameterPrecondition implements Precondition {

	private final InputPort inputPort;
	private final ParameterHandler handler;
	private final String parameterName;
	private final int valueType;

	public AttributeParameterPrecondition(InputPort inputPort, ParameterHandler handler, String parameterName, int valueType) {
		this.inputPort = inputPort;
		this.handler = handler;
		this.parameterName = parameterName;
		this.valueType = valueType;
	}

	@Override
	public void check(MetaData metaData) {
		String name;
		try {
			name = handler.getParameterAsString(parameterName);
		} catch (UndefinedParameterError e) {
			return;
		}
		if (!(metaData instanceof ExampleSetMetaData) || name == null || name.isEmpty()) {
			return;
		}
		ExampleSetMetaData exampleSetMetaData = (ExampleSetMetaData) metaData;
		AttributeMetaData attribute = exampleSetMetaData.getAttributeByName(name);
		if (attribute == null && exampleSetMetaData.containsAttributeName(name) == MetaDataInfo.NO) {
			inputPort.addError(new SimpleMetaDataError(Severity.ERROR, inputPort, "missing_attribute", name));
		} else if (attribute != null && !Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), valueType)) {
			inputPort.addError(new SimpleMetaDataError(Severity.ERROR, inputPort, "attribute_has_wrong_type", name, Ontology.VALUE_TYPE_NAMES[valueType]));
		}
	}

	@Override
	public String getDescription() {
		return "expects attribute " + parameterName + " of type " + Ontology.VALUE_TYPE_NAMES[valueType];
	}

	@Override
	public MetaData getExpectedMetaData() {
		return null;
	}
}
