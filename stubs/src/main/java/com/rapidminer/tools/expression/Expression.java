// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.expression;

import java.util.concurrent.Callable;

/**
 * A parsed expression; each evaluation reads the example its resolver is bound to.
 */
public class Expression {

	private final ExpressionEvaluator evaluator;

	public Expression(ExpressionEvaluator evaluator) {
		this.evaluator = evaluator;
	}

	public ExpressionType getExpressionType() {
		return evaluator.getType();
	}

	public double evaluateNumerical() throws ExpressionException {
		return evaluate(evaluator.getDoubleFunction()::call);
	}

	public String evaluateNominal() throws ExpressionException {
		return evaluate(evaluator.getStringFunction());
	}

	private static <T> T evaluate(Callable<T> function) throws ExpressionException {
		try {
			return function.call();
		} catch (ExpressionParsingException e) {
			throw new ExpressionException(e);
		} catch (Exception e) {
			throw new ExpressionException(e.toString());
		}
	}
}
