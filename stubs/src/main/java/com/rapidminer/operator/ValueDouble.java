// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

/**
 * A number an operator offers for logging, read when it is asked for.
 */
public abstract class ValueDouble extends Value {

	/** The description is for the host's log views, which the stand-in has not. */
	public ValueDouble(String key, String description) {
		super(key);
	}

	@Override
	public Object getValue() {
		return getDoubleValue();
	}

	public abstract double getDoubleValue();
}
