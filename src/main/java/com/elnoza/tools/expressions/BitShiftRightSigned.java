/*
 * Expression function that shifts its first argument right by its second, keeping the sign;
 * integer and real inputs are accepted and the result is integer.
 */
package com.elnoza.tools.expressions;

import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.expression.ExpressionType;
import com.rapidminer.tools.expression.FunctionInputException;
import com.rapidminer.tools.expression.internal.function.Abstract2DoubleInputFunction;

public class BitShiftRightSigned extends Abstract2DoubleInputFunction {

  public BitShiftRightSigned() {
    super("bitwise.bit_shift_right_signed", 2, Ontology.INTEGER);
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
    // The sign bit is copied in, so -8 shifted by 1 gives -4. Reals are truncated first: 7.9 by
    // 1.2 is 7 >> 1 = 3. Only the low six bits of the distance count.
    return ((long) value1 >> (int) (long) value2);
  }

}
