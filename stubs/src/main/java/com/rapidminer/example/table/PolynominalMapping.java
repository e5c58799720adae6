// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A nominal mapping of any number of values, numbered in the order they were added.
 */
public class PolynominalMapping implements NominalMapping {

	private static final long serialVersionUID = 1L;

	private Map<String, Integer> indices = new HashMap<>();
	private List<String> values = new ArrayList<>();

	public PolynominalMapping() {
	}

	public PolynominalMapping(NominalMapping other) {
		for (String value : other.getValues()) {
			setMapping(value, other.getIndex(value));
		}
	}

	@Override
	public int mapString(String value) {
		if (value == null) {
			return -1;
		}
		Integer index = indices.get(value);
		if (index == null) {
			index = values.size();
			setMapping(value, index);
		}
		return index;
	}

	@Override
	public int getIndex(String value) {
		Integer index = indices.get(value);
		return index == null ? -1 : index;
	}

	@Override
	public String mapIndex(int index) {
		// This stub throws IllegalArgumentException, where the host's PolynominalMapping throws
		// its AttributeTypeException; an index left empty by setMapping also throws here.
		if (index < 0 || index >= values.size() || values.get(index) == null) {
			throw new IllegalArgumentException("No value with index " + index + " in the mapping");
		}
		return values.get(index);
	}

	@Override
	public void setMapping(String value, int index) {
		while (values.size() <= index) {
			values.add(null);
		}
		String old = values.get(index);
		if (old != null) {
			indices.remove(old);
		}
		values.set(index, value);
		indices.put(value, index);
	}

	@Override
	public List<String> getValues() {
		List<String> result = new ArrayList<>(values);
		result.removeIf(v -> v == null);
		return result;
	}

	@Override
	public int size() {
		return indices.size();
	}

	@Override
	public PolynominalMapping clone() {
		return new PolynominalMapping(this);
	}

	@Override
	public String toString() {
		return getValues().toString();
	}
}
