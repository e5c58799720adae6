// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A fixed number of values of their own types. Its string form joins the values with '.', e.g.
 * "5.MINUTES", escaping '.' inside a value with '\\'.
 */
public class ParameterTypeTupel extends ParameterType {

	private static final long serialVersionUID = 1L;

	private final ParameterType[] types;

	public ParameterTypeTupel(String key, String description, ParameterType... types) {
		super(key, description);
		this.types = types;
	}

	public ParameterType[] getParameterTypes() {
		return types;
	}

	/** The defaults of the parts, joined; an empty part has none. */
	@Override
	public Object getDefaultValue() {
		List<String> parts = new ArrayList<>();
		for (ParameterType type : types) {
			String part = type.getDefaultValueAsString();
			parts.add(part == null ? "" : ParameterTypeList.escape(part));
		}
		return String.join(".", parts);
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		String[] parts = transformString2Tupel((String) defaultValue);
		for (int i = 0; i < types.length && i < parts.length; i++) {
			types[i].setDefaultValue(parts[i]);
		}
	}

	/** The parts of the value; an empty part is null. */
	public static String[] transformString2Tupel(String value) {
		List<String> parts = ParameterTypeList.split(value == null ? "" : value, '.');
		String[] result = new String[parts.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = parts.get(i).isEmpty() ? null : ParameterTypeList.unescape(parts.get(i));
		}
		return result;
	}
}
