// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools;

/**
 * Checks of arguments.
 */
public final class ValidationUtil {

	private ValidationUtil() {
	}

	/** The object, which must not be null; the name goes into the exception. */
	public static <T> T requireNonNull(T object, String name) {
		if (object == null) {
			throw new IllegalArgumentException(name + " must not be null");
		}
		return object;
	}
}
