// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The values set for an operator's parameters, as strings, with the types that give defaults.
 */
public class Parameters implements Cloneable {

	private final Map<String, String> values = new LinkedHashMap<>();
	private final Map<String, ParameterType> types = new LinkedHashMap<>();

	public Parameters() {
	}

	public Parameters(Collection<ParameterType> types) {
		for (ParameterType type : types) {
			this.types.put(type.getKey(), type);
		}
	}

	public ParameterType getParameterType(String key) {
		return types.get(key);
	}

	public Collection<ParameterType> getParameterTypes() {
		return types.values();
	}

	/** The value set by the user, or else the type's default, without macros resolved; null if neither. */
	public String getParameter(String key) {
		String value = values.get(key);
		ParameterType type = types.get(key);
		return value != null || type == null ? value : type.getDefaultValueAsString();
	}

	/** The value as specified: the one set by the user, or else the type's default, without macros resolved. */
	public String getParameterAsSpecified(String key) {
		return getParameter(key);
	}

	/** The value set by the user, or null. */
	public String getParameterOrNull(String key) {
		return values.get(key);
	}

	public void setParameter(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	public Set<String> getKeys() {
		return values.keySet();
	}

	@Override
	public Parameters clone() {
		Parameters clone = new Parameters(types.values());
		clone.values.putAll(values);
		return clone;
	}
}
