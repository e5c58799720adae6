// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

import java.util.List;

/**
 * A fixed sequence of values, one of each of its types. Its string form joins the values with '.',
 * escaped with '\\' as in {@link ParameterTypeList}.
 */
public class ParameterTypeTupel extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final ParameterType[] types;

	public ParameterTypeTupel(String key, String description, ParameterType... types) {
		super(key, description, null);
		this.types = types;
	}

	/** The values of a tuple string; an unset value gives a pair of nulls. */
	public static String[] transformString2Tupel(String value) {
		if (value == null || value.isEmpty()) {
			return new String[2];
		}
		List<String> parts = ParameterTypeList.split(value, '.');
		String[] result = new String[parts.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ParameterTypeList.unescape(parts.get(i));
		}
		return result;
	}
}
