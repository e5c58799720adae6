// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools;

/**
 * The host's value types and the tree they form.
 */
public class Ontology {

	public static final int VALUE_TYPE = 0;
	public static final int ATTRIBUTE_VALUE = 0;
	public static final int NOMINAL = 1;
	public static final int NUMERICAL = 2;
	public static final int INTEGER = 3;
	public static final int REAL = 4;
	public static final int STRING = 5;
	public static final int BINOMINAL = 6;
	public static final int POLYNOMINAL = 7;
	public static final int FILE_PATH = 8;
	public static final int DATE_TIME = 9;
	public static final int DATE = 10;
	public static final int TIME = 11;

	public static final String[] VALUE_TYPE_NAMES = { "attribute_value", "nominal", "numeric", "integer", "real", "text", "binominal",
			"polynominal", "file_path", "date_time", "date", "time" };

	private static final int[] PARENTS = { -1, ATTRIBUTE_VALUE, ATTRIBUTE_VALUE, NUMERICAL, NUMERICAL, NOMINAL, NOMINAL, NOMINAL, NOMINAL,
			ATTRIBUTE_VALUE, DATE_TIME, DATE_TIME };

	/** The tree of value types. */
	public static final Ontology ATTRIBUTE_VALUE_TYPE = new Ontology();

	/** Whether the type is the given parent or lies below it. */
	public boolean isA(int child, int parent) {
		while (child >= 0) {
			if (child == parent) {
				return true;
			}
			child = PARENTS[child];
		}
		return false;
	}

	public String mapIndex(int index) {
		return VALUE_TYPE_NAMES[index];
	}

	/** The index of a type name, or -1. */
	public int mapName(String name) {
		for (int i = 0; i < VALUE_TYPE_NAMES.length; i++) {
			if (VALUE_TYPE_NAMES[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}
}
