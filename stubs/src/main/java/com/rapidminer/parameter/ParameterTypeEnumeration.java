// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of values of one type. Its string form joins the values with ',', escaped with '\\'.
 */
public class ParameterTypeEnumeration extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final ParameterType valueType;

	public ParameterTypeEnumeration(String key, String description, ParameterType valueType) {
		super(key, description, null);
		this.valueType = valueType;
		setOptional(true);
	}

	public ParameterTypeEnumeration(String key, String description, ParameterType valueType, boolean expert) {
		this(key, description, valueType);
		setExpert(expert);
	}

	public ParameterType getValueType() {
		return valueType;
	}

	public static String transformEnumeration2String(List<String> values) {
		StringBuilder builder = new StringBuilder();
		for (String value : values) {
			if (builder.length() > 0) {
				builder.append(',');
			}
			builder.append(ParameterTypeList.escape(value));
		}
		return builder.toString();
	}

	public static String[] transformString2Enumeration(String value) {
		List<String> result = new ArrayList<>();
		if (value != null && !value.isEmpty()) {
			for (String part : ParameterTypeList.split(value, ',')) {
				result.add(ParameterTypeList.unescape(part));
			}
		}
		return result.toArray(new String[0]);
	}
}
