/*
 * Expression function that form-encodes one text argument for URLs using ISO-8859-1 bytes, and
 * returns null for a missing value.
 */
package com.elnoza.tools.expressions;

import com.rapidminer.tools.expression.FunctionInputException;
import com.rapidminer.tools.expression.internal.function.AbstractArbitraryStringInputStringOutputFunction;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Escapes a string with URL encoding, using the ISO-8859-1 charset.
 * 
 */
public class EncodeURLFunction extends AbstractArbitraryStringInputStringOutputFunction {

  public EncodeURLFunction() {
    super("text_transformation.escape_url", 1);
  }

  @Override
  protected String compute(String... values) {
    if (values[0] == null) {
      return null;
    }
    try {
      // Spaces become '+' and each reserved character becomes %XX of its ISO-8859-1 byte, so 'a
      // b&c' turns into 'a+b%26c'.
      return URLEncoder.encode(values[0], "ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
      // ignore
      return null;
    }
  }

  @Override
  protected void checkNumberOfInputs(final int length) {
    // Any count other than one raises a wrong-input error carrying the expected and actual counts.
    if (length != 1) {
      throw new FunctionInputException("expression_parser.function_wrong_input", getFunctionName(), 1, length);
    }
  }

}
