package com.elnoza.tools.expressions;

import com.rapidminer.RapidMiner;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.utils.ExampleSets;
import com.rapidminer.operator.Operator;
import com.rapidminer.tools.OperatorService;
import com.rapidminer.tools.expression.ExampleResolver;
import com.rapidminer.tools.expression.ExpressionException;
import com.rapidminer.tools.expression.ExpressionParser;
import com.rapidminer.tools.expression.internal.ExpressionParserUtils;
import org.junit.Assert;
import org.junit.Test;

/**
 * The plug-in's functions in expressions, through a parser built as the operator builds it. The
 * attributes two and ascii make the arguments that read them non-constant.
 */
public class ExpressionFunctionsTest {

	private static String eval(String expression) throws Exception {
		RapidMiner.init();
		Operator operator = OperatorService.createOperator("toolkit:generate_data_from_expressions");
		ExampleSet set = ExampleSets.from().withBlankSize(1).build();
		ExampleResolver resolver = new ExampleResolver(set);
		ExpressionParser parser = ExpressionParserUtils.createAllModulesParser(operator, resolver);
		String[][] attributes = { { "two", "2" }, { "ascii", "\"US-ASCII\"" }, { "x", expression } };
		for (String[] pair : attributes) {
			ExpressionParserUtils.addAttribute(set, pair[0], pair[1], parser, resolver, operator);
		}
		return set.getExample(0).getValueAsString(set.getAttributes().get("x"));
	}

	private static String error(String expression) throws Exception {
		try {
			return "no error but " + eval(expression);
		} catch (ExpressionException e) {
			return e.getMessage();
		}
	}

	@Test
	public void computesValues() throws Exception {
		Assert.assertEquals("12", eval("bit_shift_left(3, 2)"));
		Assert.assertEquals("8", eval("bit_shift_left(two, 2)"));
		Assert.assertEquals("-4", eval("bit_shift_right_signed(-8, 1)"));
		Assert.assertEquals("15", eval("bit_shift_right_unsigned(-1, 60)"));
		Assert.assertEquals("\u0001\u0002", eval("encode(258, 2, \"US-ASCII\")"));
		Assert.assertEquals("AB", eval("encode(16706, two, ascii)"));
		Assert.assertEquals("ABCD", eval("encode(1094861636, 4, ascii)"));
		Assert.assertEquals("a+b%26c%E4", eval("escape_url(\"a b&c\u00e4\")"));
		Assert.assertEquals("%C3%A4", eval("escape_url_encoding(\"\u00e4\", \"UTF-8\")"));
		Assert.assertEquals("?", eval("escape_url_encoding(\"a\", \"no-such-charset\")"));
	}

	@Test
	public void reportsWrongArguments() throws Exception {
		Assert.assertEquals("Function bit_shift_left takes integer arguments only.", error("bit_shift_left(\"a\", 2)"));
		Assert.assertEquals("Function escape_url takes nominal arguments only.", error("escape_url(3)"));
		Assert.assertEquals("Function escape_url takes 1 arguments, but got 2.", error("escape_url(\"a\", \"b\")"));
		Assert.assertEquals("Function encode takes 3 arguments, but got 2.", error("encode(1, 2)"));
		Assert.assertEquals("Argument 2 of function encode must be nominal.", error("encode(65, 1, \"no-such-charset\")"));
		Assert.assertEquals("Function encode writes 1, 2 or 4 bytes only.", error("encode(65, 3, ascii)"));
		Assert.assertEquals("Function encode writes 1, 2 or 4 bytes only.", error("encode(65, two + 1, ascii)"));
		Assert.assertEquals("Argument 2 of function encode must be integer or real.", error("encode(ascii, 1, ascii)"));
	}

	@Test
	public void escapesToMissingWithAMissingCharset() throws Exception {
		Assert.assertEquals("?", eval("escape_url_encoding(\"a\", escape_url_encoding(\"a\", \"no-such-charset\"))"));
	}
}
