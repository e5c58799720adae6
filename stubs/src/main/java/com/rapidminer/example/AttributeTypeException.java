// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example;

/**
 * Thrown when an attribute's value type does not fit.
 */
public class AttributeTypeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AttributeTypeException(String message) {
		super(message);
	}
}
