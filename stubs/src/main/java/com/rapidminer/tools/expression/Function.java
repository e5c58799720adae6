// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.expression;

/**
 * A function that expressions can call by its name.
 */
public interface Function {

	String getFunctionName();

	/** The evaluator of a call with these arguments; throws when it cannot take them. */
	ExpressionEvaluator compute(ExpressionEvaluator... inputEvaluators) throws ExpressionParsingException;
}
