/*
 * Builds a three-argument expression function that writes a number into 1, 2 or 4 bytes and
 * decodes those bytes with a named charset into a string. compute first checks the argument count.
 * If the length or the charset argument is constant, it resolves that argument once. Otherwise the
 * returned callable resolves it on every evaluation. A constant length means one buffer is shared
 * by all evaluations. Each evaluation truncates the number to int, writes it big-endian at offset
 * 0 and decodes the whole backing array.
 */
package com.elnoza.tools.expressions;

import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.expression.ExpressionEvaluator;
import com.rapidminer.tools.expression.ExpressionParsingException;
import com.rapidminer.tools.expression.ExpressionType;
import com.rapidminer.tools.expression.FunctionInputException;
import com.rapidminer.tools.expression.internal.SimpleExpressionEvaluator;
import com.rapidminer.tools.expression.internal.function.AbstractFunction;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;

/**
 * Converts a number into a string by writing it into the given number of bytes and decoding these
 * bytes with the given charset.
 * 
 */
public class EncodeFunction extends AbstractFunction {

  private static final Charset DEFAULT_CHARSET = Charset.forName("utf-8");

  public EncodeFunction() {
    super("text_conversion.encode", 3, Ontology.POLYNOMINAL);
  }

  @Override
  public ExpressionEvaluator compute(final ExpressionEvaluator... inputEvaluators) throws ExpressionParsingException {
    if (inputEvaluators.length != 3) {
      throw new FunctionInputException("expression_parser.function_wrong_input", getFunctionName(), 3, inputEvaluators.length);
    }

    ByteBuffer byteBuffer = null;
    // A constant length is evaluated once here. A failing call, or a negative size rejected by
    // allocate, is reported as a wrong type for argument two.
    if (inputEvaluators[1].isConstant()) {
      try {
        byteBuffer = ByteBuffer.allocate((int) inputEvaluators[1].getDoubleFunction().call());
      } catch (Exception e) {
        throw new FunctionInputException("expression_parser.function_wrong_type.argument_two",
                                         "2",
                                         getFunctionName(),
                                         "integer",
                                         "real");
      }
    }

    final ByteBuffer finalByteBuffer = byteBuffer;

    Charset decoder = null;
    if (inputEvaluators[2].isConstant()) {
      try {
        // Charset.forName throws for unknown or illegal names, and that shows up as a wrong-type
        // error.
        decoder = Charset.forName(inputEvaluators[2].getStringFunction().call());
      } catch (Exception e) {
        throw new FunctionInputException("expression_parser.function_wrong_type.argument", "2", getFunctionName(), "nominal");
      }
    }
    final Charset finalDecoder = decoder;

    return new SimpleExpressionEvaluator(new Callable<String>() {

      @Override
      public String call() throws Exception {
        ByteBuffer rowBuffer = finalByteBuffer;
        int numberOfBytes = 0;
        // A null buffer means the length was not constant, so it is evaluated again for this row.
        // In both branches numberOfBytes equals the buffer capacity.
        if (rowBuffer == null) {
          rowBuffer = ByteBuffer.allocate((int) inputEvaluators[1].getDoubleFunction().call());
          numberOfBytes = (int) inputEvaluators[1].getDoubleFunction().call();
        } else {
          numberOfBytes = rowBuffer.capacity();
        }

        Charset rowDecoder = finalDecoder;
        if (rowDecoder == null) {
          rowDecoder = Charset.forName(inputEvaluators[2].getStringFunction().call());
        }

        ExpressionEvaluator input = inputEvaluators[0];
        switch (input.getType()) {
          case DOUBLE:
          case INTEGER:
            int value = (int) input.getDoubleFunction().call();
            // Only lengths 1, 2 and 4 pass, and any other length fails during evaluation.
            // Narrowing casts keep only the low bytes, so 300 with length 1 stores 44. With length
            // 2, the value 65 writes the bytes 0 and 65, because ByteBuffer defaults to big-endian
            // order.
            switch (numberOfBytes) {
              case 1:
                rowBuffer.put(0, (byte) value);
                break;
              case 2:
                rowBuffer.putShort(0, (short) value);
                break;
              case 4:
                rowBuffer.putInt(0, value);
                break;
              default:
                throw new FunctionInputException("expression_parser.encoding_unsupported_length", getFunctionName());
            }
            // The entire backing array is decoded, so leading zero bytes become part of the
            // string.
            return new String(rowBuffer.array(), rowDecoder);
          // A non-numeric first argument is rejected only when a row is evaluated, since
          // computeType below never inspects argument types.
          default:
            throw new FunctionInputException("expression_parser.function_wrong_type.argument_two",
                                             "2",
                                             getFunctionName(),
                                             "integer",
                                             "real");
        }
      }
    }, ExpressionType.STRING, false);
  }

  @Override
  protected ExpressionType computeType(ExpressionType... inputTypes) {
    return ExpressionType.STRING;
  }


}
