/*
 * Expression function that form-encodes a text for URLs with a charset named by its second
 * argument, and returns null when either argument is missing or the charset is unknown.
 */
package com.elnoza.tools.expressions;

import com.rapidminer.tools.expression.FunctionInputException;
import com.rapidminer.tools.expression.internal.function.AbstractArbitraryStringInputStringOutputFunction;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EncodeURLWithEncodingFunction extends AbstractArbitraryStringInputStringOutputFunction {

  public EncodeURLWithEncodingFunction() {
    super("text_transformation.escape_url_encoding", 2);
  }

  @Override
  protected String compute(String... values) {
    // A missing text or charset yields null here.
    if (values[0] == null || values[1] == null) {
      return null;
    }
    try {
      // The charset decides the escaped bytes: 'ä' becomes %C3%A4 with UTF-8 but %E4 with
      // ISO-8859-1. An unknown name raises UnsupportedEncodingException and leads to null.
      return URLEncoder.encode(values[0], values[1]);
    } catch (UnsupportedEncodingException e) {
      // ignore
      return null;
    }
  }

  @Override
  protected void checkNumberOfInputs(final int length) {
    // Exactly two arguments, text and charset, are accepted. Any other count raises a wrong-input
    // error.
    if (length != 2) {
      throw new FunctionInputException("expression_parser.function_wrong_input", getFunctionName(), 2, length);
    }
  }

}
