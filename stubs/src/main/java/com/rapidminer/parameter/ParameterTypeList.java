// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of key/value pairs. Its string form joins the pairs with ';' and key and value with ':',
 * escaping both with '\\'.
 */
public class ParameterTypeList extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final ParameterType valueType;

	/**
	 * The key type argument is dropped in this stub, unlike the platform's class, which keeps it
	 * and returns it from getKeyType(); here only the value type is stored and no key type getter
	 * exists.
	 */
	public ParameterTypeList(String key, String description, ParameterType keyType, ParameterType valueType) {
		super(key, description, new ArrayList<String[]>());
		this.valueType = valueType;
	}

	public ParameterTypeList(String key, String description, ParameterType keyType, ParameterType valueType, boolean expert) {
		this(key, description, keyType, valueType);
		setExpert(expert);
	}

	public ParameterType getValueType() {
		return valueType;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String toString(Object value) {
		return transformList2String((List<String[]>) value);
	}

	public static String transformList2String(List<String[]> list) {
		StringBuilder builder = new StringBuilder();
		for (String[] pair : list) {
			if (builder.length() > 0) {
				builder.append(';');
			}
			builder.append(escape(pair[0])).append(':').append(escape(pair[1]));
		}
		return builder.toString();
	}

	public static List<String[]> transformString2List(String value) {
		List<String[]> result = new ArrayList<>();
		if (value == null || value.isEmpty()) {
			return result;
		}
		for (String entry : split(value, ';')) {
			List<String> pair = split(entry, ':');
			result.add(new String[] { unescape(pair.get(0)), pair.size() > 1 ? unescape(pair.get(1)) : "" });
		}
		return result;
	}

	/** Escapes the separators and the escape character. */
	static String escape(String value) {
		return value == null ? "" : value.replace("\\", "\\\\").replace(";", "\\;").replace(":", "\\:").replace(".", "\\.").replace(",", "\\,");
	}

	static String unescape(String value) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length()) {
				c = value.charAt(++i);
			}
			builder.append(c);
		}
		return builder.toString();
	}

	/** Splits at unescaped separators, keeping the escapes. */
	static List<String> split(String value, char separator) {
		List<String> parts = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length()) {
				current.append(c).append(value.charAt(++i));
			} else if (c == separator) {
				parts.add(current.toString());
				current.setLength(0);
			} else {
				current.append(c);
			}
		}
		parts.add(current.toString());
		return parts;
	}
}
