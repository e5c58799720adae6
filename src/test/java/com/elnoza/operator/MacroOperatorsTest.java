/*
 * Chains four extract_macro operators, an example-to-macros operator and a macros-to-data operator
 * over a two-row set of names and ages. Generating data from macros sits behind a licence check,
 * so a normal run stops there with a UserError. By that point the earlier operators have already
 * set their macros and delivered the input. The test then calls doWork(true) on that operator and
 * reads its output port directly. The second test checks that errors carry the user's own input.
 */
package com.elnoza.operator;

import static com.elnoza.ProcessTests.column;
import static com.elnoza.ProcessTests.data;
import static com.elnoza.ProcessTests.process;

import com.rapidminer.Process;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.IOContainer;
import com.rapidminer.operator.UserError;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

/**
 * Extract Macro, Extract Macros from Example and Generate Data from Macros in one process.
 */
public class MacroOperatorsTest {

	/**
	 * Builds one extract_macro element. Extra parameter elements are spliced in before the closing
	 * tag.
	 */
	private static String extract(String name, String macro, String parameters) {
		return "<operator class=\"toolkit:extract_macro\" name=\"" + name + "\"><parameter key=\"macro\" value=\"" + macro + "\"/>" + parameters
				+ "</operator>";
	}

	/**
	 * The %s is the example_index of the Row operator. Count has no macro_type and yields the
	 * number of examples. The other three compute the age mean, the age standard deviation and the
	 * data type of name.
	 */
	private static final String MACROS = extract("Count", "count", "")
			+ extract("Avg", "avg", "<parameter key=\"macro_type\" value=\"statistics\"/><parameter key=\"attribute\" value=\"age\"/>")
			+ extract("Std", "std", "<parameter key=\"macro_type\" value=\"statistics\"/><parameter key=\"statistic\" value=\"standard_deviation\"/>"
					+ "<parameter key=\"attribute\" value=\"age\"/>")
			+ extract("Type", "type", "<parameter key=\"macro_type\" value=\"data_type_of_attribute\"/><parameter key=\"attribute\" value=\"name\"/>")
			+ "<operator class=\"toolkit:extract_macros_from_example\" name=\"Row\"><parameter key=\"example_index\" value=\"%s\"/></operator>"
			+ "<operator class=\"toolkit:generate_data_from_macros\" name=\"Macros\"><parameter key=\"mode\" value=\"1\"/></operator>"
			+ "<connect from_port=\"input 1\" to_op=\"Count\" to_port=\"example set\"/>"
			+ "<connect from_op=\"Count\" from_port=\"example set\" to_op=\"Avg\" to_port=\"example set\"/>"
			+ "<connect from_op=\"Avg\" from_port=\"example set\" to_op=\"Std\" to_port=\"example set\"/>"
			+ "<connect from_op=\"Std\" from_port=\"example set\" to_op=\"Type\" to_port=\"example set\"/>"
			+ "<connect from_op=\"Type\" from_port=\"example set\" to_op=\"Row\" to_port=\"example set\"/>"
			+ "<connect from_op=\"Row\" from_port=\"example set\" to_op=\"Macros\" to_port=\"through 1\"/>"
			+ "<connect from_op=\"Macros\" from_port=\"example set output\" to_port=\"result 1\"/>";

	/**
	 * Returns a new container on each call, so every run gets its own copy of the two rows ann/20
	 * and bob/40.
	 */
	private static IOContainer input() throws Exception {
		return new IOContainer(data("name:polynominal,age:integer", "ann,20", "bob,40"));
	}

	@Test
	public void macrosBecomeDataBehindTheLicenceCheck() throws Exception {
		// Index 2 picks the second example (bob), so the index counts from 1.
		Process process = process(String.format(MACROS, 2));
		try {
			process.run(input());
			Assert.fail("ran without a licence");
		} catch (UserError e) {
			Assert.assertEquals("toolkit.license_exceeded_functionality", e.getErrorIdentifier());
		}
		((LicensedOperator) process.getOperator("Macros")).doWork(true);
		// doWork writes to the port rather than to the process results, so the raw data is read
		// from the port.
		ExampleSet macros = (ExampleSet) process.getOperator("Macros").getOutputPorts().getPortByName("example set output").getRawData();
		// The four extracted macros come first, in chain order. Row then adds one macro per
		// attribute, named after it.
		Assert.assertEquals(Arrays.asList("count", "avg", "std", "type", "name", "age"), column(macros, "Macro"));
		// The mean of 20 and 40 is 30.0. The squared deviations 100 + 100 = 200, divided by n-1 =
		// 1, give a square root of 14.142135623730951. Row index 2 gives bob and 40.
		Assert.assertEquals(Arrays.asList("2", "30.0", "14.142135623730951", "polynominal", "bob", "40"), column(macros, "Value"));
	}

	@Test
	public void errorsNameTheUsersInput() throws Exception {
		try {
			// Index 5 is beyond the two rows. The error has to carry code 110 and quote the 5 the
			// user gave.
			process(String.format(MACROS, 5)).run(input());
			Assert.fail();
		} catch (UserError e) {
			Assert.assertEquals(110, e.getCode());
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("5"));
		}
		try {
			// The input has no attribute with the label role, so extraction by role fails with its
			// own identifier.
			process(extract("Role", "role", "<parameter key=\"macro_type\" value=\"attribute_by_role\"/><parameter key=\"role\" value=\"label\"/>")
					+ "<connect from_port=\"input 1\" to_op=\"Role\" to_port=\"example set\"/>").run(input());
			Assert.fail();
		} catch (UserError e) {
			Assert.assertEquals("toolkit.role_not_found", e.getErrorIdentifier());
		}
	}
}
