// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.expression.internal.function;

import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.expression.ExpressionEvaluator;
import com.rapidminer.tools.expression.ExpressionType;
import com.rapidminer.tools.expression.FunctionInputException;
import com.rapidminer.tools.expression.internal.SimpleExpressionEvaluator;

/**
 * A function of texts that gives a text; its result is constant when all arguments are.
 */
public abstract class AbstractArbitraryStringInputStringOutputFunction extends AbstractFunction {

	public AbstractArbitraryStringInputStringOutputFunction(String i18nKey, int numberOfArgumentsToCheck) {
		super(i18nKey, numberOfArgumentsToCheck, Ontology.NOMINAL);
	}

	@Override
	public ExpressionEvaluator compute(ExpressionEvaluator... inputEvaluators) {
		checkNumberOfInputs(inputEvaluators.length);
		ExpressionType type = computeType(getTypes(inputEvaluators));
		return new SimpleExpressionEvaluator(() -> {
			String[] values = new String[inputEvaluators.length];
			for (int i = 0; i < values.length; i++) {
				values[i] = inputEvaluators[i].getStringFunction().call();
			}
			return compute(values);
		}, type, isConstant(inputEvaluators));
	}

	/** Only texts are taken. */
	@Override
	protected ExpressionType computeType(ExpressionType... inputTypes) {
		for (ExpressionType type : inputTypes) {
			if (type != ExpressionType.STRING) {
				throw new FunctionInputException("expression_parser.function_wrong_type", getFunctionName(), "nominal");
			}
		}
		return ExpressionType.STRING;
	}

	/** Throws when the function cannot take that many arguments; any number is taken here. */
	protected void checkNumberOfInputs(int length) {
	}

	/** The result for the texts, null for a missing one. */
	protected abstract String compute(String... values);
}
