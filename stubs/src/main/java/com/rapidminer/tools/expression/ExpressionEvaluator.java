// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.expression;

import java.util.concurrent.Callable;

/**
 * A part of a parsed expression: its type, whether its value is the same for every example, and
 * the function that computes it, a double function for numbers and a string function for texts.
 */
public interface ExpressionEvaluator {

	ExpressionType getType();

	boolean isConstant();

	/** Computes a number; null for a text. */
	DoubleCallable getDoubleFunction();

	/** Computes a text, null for a missing one; null for a number. */
	Callable<String> getStringFunction();
}
