// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

/**
 * A value an operator offers to others under a key, read when asked for.
 */
public abstract class Value {

	private final String key;

	public Value(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/** The current value. */
	public abstract Object getValue();
}
