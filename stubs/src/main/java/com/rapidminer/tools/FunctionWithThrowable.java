// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools;

import java.util.function.Function;

/**
 * A function that may throw.
 */
@FunctionalInterface
public interface FunctionWithThrowable<I, R, E extends Throwable> {

	R applyWithException(I input) throws E;

	/** The function as a plain one that gives null where this one throws. */
	static <I, R, E extends Throwable> Function<I, R> suppress(FunctionWithThrowable<I, R, E> function) {
		return input -> {
			try {
				return function.applyWithException(input);
			} catch (Throwable e) {
				return null;
			}
		};
	}
}
