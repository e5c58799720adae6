// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.expression.internal.function;

import com.rapidminer.tools.expression.DoubleCallable;
import com.rapidminer.tools.expression.ExpressionEvaluator;
import com.rapidminer.tools.expression.FunctionInputException;
import com.rapidminer.tools.expression.internal.SimpleExpressionEvaluator;

/**
 * A function of two numbers; its result is constant when both arguments are.
 */
public abstract class Abstract2DoubleInputFunction extends AbstractFunction {

	public Abstract2DoubleInputFunction(String i18nKey, int numberOfArgumentsToCheck, int returnType) {
		super(i18nKey, numberOfArgumentsToCheck, returnType);
	}

	@Override
	public ExpressionEvaluator compute(ExpressionEvaluator... inputEvaluators) {
		if (inputEvaluators.length != 2) {
			throw new FunctionInputException("expression_parser.function_wrong_input", getFunctionName(), 2, inputEvaluators.length);
		}
		DoubleCallable left = inputEvaluators[0].getDoubleFunction();
		DoubleCallable right = inputEvaluators[1].getDoubleFunction();
		return new SimpleExpressionEvaluator(computeType(getTypes(inputEvaluators)), () -> compute(left.call(), right.call()),
				isConstant(inputEvaluators));
	}

	protected abstract double compute(double value1, double value2);
}
