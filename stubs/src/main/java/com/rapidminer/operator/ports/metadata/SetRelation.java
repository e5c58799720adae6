// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.metadata;

/**
 * How a known set relates to the real one.
 */
public enum SetRelation {
	UNKNOWN, SUBSET, SUPERSET, EQUAL;

	/** The relation of a set made from two sets with these relations. */
	public SetRelation merge(SetRelation other) {
		if (this == other) {
			return this;
		}
		if (this == EQUAL) {
			return other;
		}
		if (other == EQUAL) {
			return this;
		}
		return UNKNOWN;
	}
}
