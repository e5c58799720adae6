/*
 * Expression function that shifts its first argument left by its second; both may be integer or
 * real, and the result type is always integer.
 */
package com.elnoza.tools.expressions;

import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.expression.ExpressionType;
import com.rapidminer.tools.expression.FunctionInputException;
import com.rapidminer.tools.expression.internal.function.Abstract2DoubleInputFunction;

public class BitShiftLeft extends Abstract2DoubleInputFunction {

  public BitShiftLeft() {
    super("bitwise.bit_shift_left", 2, Ontology.INTEGER);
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
    long long1 = (long) value1;
    long long2 = (long) value2;

    // Both arguments are truncated toward zero first, so 3.9 shifted by 1.7 becomes 3 << 1 = 6.
    // Java uses only the low six bits of the distance, so a distance of 64 shifts by 0.
    return long1 << (int) long2;
  }

}
