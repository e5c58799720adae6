// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

/**
 * A choice of one of fixed categories; its value is the category name or its index.
 */
public class ParameterTypeCategory extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final String[] categories;

	public ParameterTypeCategory(String key, String description, String[] categories, int defaultValue) {
		super(key, description, defaultValue);
		this.categories = categories;
	}

	public ParameterTypeCategory(String key, String description, String[] categories, int defaultValue, boolean expert) {
		this(key, description, categories, defaultValue);
		setExpert(expert);
	}

	public String[] getValues() {
		return categories;
	}

	/** The index of a category name or index string, or -1. */
	public int getIndex(String value) {
		for (int i = 0; i < categories.length; i++) {
			if (categories[i].equals(value)) {
				return i;
			}
		}
		try {
			int index = Integer.parseInt(value.trim());
			return index >= 0 && index < categories.length ? index : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public String toString(Object value) {
		return value instanceof Integer && (Integer) value >= 0 && (Integer) value < categories.length ? categories[(Integer) value]
				: super.toString(value);
	}
}
