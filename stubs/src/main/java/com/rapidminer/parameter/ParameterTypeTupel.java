// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

import java.util.List;

/**
 * A fixed sequence of values of given types. Its string form joins the values with '.', escaped
 * with '\\'.
 */
public class ParameterTypeTupel extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final ParameterType[] types;

	public ParameterTypeTupel(String key, String description, ParameterType... types) {
		super(key, description, null);
		this.types = types;
	}

	public ParameterType[] getParameterTypes() {
		return types;
	}

	public static String[] transformString2Tupel(String value) {
		List<String> parts = ParameterTypeList.split(value == null ? "" : value, '.');
		String[] result = new String[parts.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ParameterTypeList.unescape(parts.get(i));
		}
		return result;
	}
}
