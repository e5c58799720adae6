// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

/**
 * Thrown when a container lacks an object of the wanted class.
 */
public class MissingIOObjectException extends OperatorException {

	private static final long serialVersionUID = 1L;

	public MissingIOObjectException(Class<?> missing) {
		super("Missing input: " + missing.getSimpleName());
	}
}
