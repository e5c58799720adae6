// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.expression.internal.function;

import com.rapidminer.tools.I18N;
import com.rapidminer.tools.expression.ExpressionEvaluator;
import com.rapidminer.tools.expression.ExpressionType;
import com.rapidminer.tools.expression.Function;

/**
 * A function whose name is the GUI bundle's text for gui.function.KEY.name.
 */
public abstract class AbstractFunction implements Function {

	private final String functionName;

	/**
	 * The argument count and the return type ({@link com.rapidminer.tools.Ontology}) inform the
	 * host's expression editor, which the stand-in does not have.
	 */
	public AbstractFunction(String i18nKey, int numberOfArgumentsToCheck, int returnType) {
		functionName = I18N.getGUIMessage("gui.function." + i18nKey + ".name");
	}

	@Override
	public String getFunctionName() {
		return functionName;
	}

	/** The type of the result for arguments of these types; throws for types the function cannot take. */
	protected abstract ExpressionType computeType(ExpressionType... inputTypes);

	protected static ExpressionType[] getTypes(ExpressionEvaluator... evaluators) {
		ExpressionType[] types = new ExpressionType[evaluators.length];
		for (int i = 0; i < evaluators.length; i++) {
			types[i] = evaluators[i].getType();
		}
		return types;
	}

	protected static boolean isConstant(ExpressionEvaluator... evaluators) {
		for (ExpressionEvaluator evaluator : evaluators) {
			if (!evaluator.isConstant()) {
				return false;
			}
		}
		return true;
	}
}
