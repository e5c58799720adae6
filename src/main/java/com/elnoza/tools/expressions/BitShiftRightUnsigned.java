/*
 * Expression function that shifts its first argument right by its second, filling with zeros;
 * integer and real inputs are accepted and the result is integer.
 */
package com.elnoza.tools.expressions;

import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.expression.ExpressionType;
import com.rapidminer.tools.expression.FunctionInputException;
import com.rapidminer.tools.expression.internal.function.Abstract2DoubleInputFunction;

public class BitShiftRightUnsigned extends Abstract2DoubleInputFunction {

	public BitShiftRightUnsigned() {
		super("bitwise.bit_shift_right_unsigned", 2, Ontology.INTEGER);
	}

	@Override
	protected ExpressionType computeType(ExpressionType... inputTypes) {
		for (ExpressionType inputType : inputTypes) {
			if (inputType != ExpressionType.INTEGER && inputType != ExpressionType.DOUBLE) {
				throw new FunctionInputException("expression_parser.function_wrong_type", getFunctionName(), "integer");
			}
		}
		return ExpressionType.INTEGER;
	}

	@Override
	protected double compute(double value1, double value2) {
		// Zero fill turns negative values into large positive ones, so -1 shifted by 60 gives 15.
		// Results above 2^53, such as -1 >>> 1, lose precision when widened back to double.
		return ((long) value1 >>> (int) (long) value2);
	}

}
