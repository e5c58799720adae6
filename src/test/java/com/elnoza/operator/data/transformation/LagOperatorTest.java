/*
 * Tests the Lag operator on three rows of x and y. In the first test the lag comes from
 * parameters. In the others it comes from a lag-definition set: lagByDefinition builds a process
 * that connects the definition port, gives it DATA and the definition, and runs it licensed. The
 * checks cover lagged attribute names and values, extending the set for positive and negative
 * lags, special attributes, and the error for a nominal lag column.
 */
package com.elnoza.operator.data.transformation;

import static com.elnoza.operator.OperatorTests.exampleSet;
import static com.elnoza.operator.OperatorTests.give;
import static com.elnoza.operator.OperatorTests.operator;
import static com.elnoza.ProcessTests.process;
import static com.elnoza.operator.OperatorTests.values;

import com.elnoza.operator.LicensedOperator;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;

import org.junit.Assert;
import org.junit.Test;

/**
 * Lag by its parameter and by a lag-definition set.
 */
public class LagOperatorTest {

	/**
	 * The same three-row set is given to every test as input.
	 */
	private static final ExampleSet DATA = exampleSet("x;y", "1;10", "2;20", "3;30");

	/** The Lag operator of a process whose lag-definition port is connected, given the data and the definition. */
	private static Operator lagByDefinition(ExampleSet definition, String... parameters) throws Exception {
		// The definition set names the attribute in column Attribute and the lag in column Lag;
		// further parameters are appended as key and value pairs.
		StringBuilder xml = new StringBuilder("<operator class=\"toolkit:lag\" name=\"Lag\"><parameter key=\"name_attribute\" value=\"Attribute\"/>"
				+ "<parameter key=\"lag_attribute\" value=\"Lag\"/>");
		for (int i = 0; i < parameters.length; i += 2) {
			xml.append("<parameter key=\"" + parameters[i] + "\" value=\"" + parameters[i + 1] + "\"/>");
		}
		Operator lag = process(xml + "</operator><connect from_port=\"input 1\" to_op=\"Lag\" to_port=\"lag definition\"/>").getOperator("Lag");
		give(lag, "example set input", DATA);
		give(lag, "lag definition", definition);
		((LicensedOperator) lag).doWork(true);
		return lag;
	}

	@Test
	public void lagByParameterTakesValuesFromEarlierRows() throws Exception {
		// A lag of 2 on x puts row 1's value into row 3 and leaves the first two rows missing, in
		// a new attribute x-2.
		Operator lag = operator("toolkit:lag", "attribute_filter_type", "single", "attribute", "x", "attribute_lag", "2");
		give(lag, "example set input", DATA);
		((LicensedOperator) lag).doWork(true);
		Assert.assertEquals("?,?,1", values(lag, "example set output", "x-2"));
		// The original output still holds x unchanged.
		Assert.assertEquals("1,2,3", values(lag, "original example set", "x"));
	}

	@Test
	public void extendingKeepsTheValuesOfEachPositiveLag() throws Exception {
		// Extending gives 3 + 3 = 6 rows for the largest lag of 3. x-1 is shifted down by one row
		// and y-3 by three rows, with missing values in the padding rows.
		Operator lag = lagByDefinition(exampleSet("Attribute$;Lag", "x;1", "y;3"), "extend_exampleset", "true");
		Assert.assertEquals("?,1,2,3,?,?", values(lag, "example set output", "x-1"));
		Assert.assertEquals("?,?,?,10,20,30", values(lag, "example set output", "y-3"));
	}

	@Test
	public void extendingGivesEachNegativeLagItsOwnLaterValues() throws Exception {
		// With lags -1 to -3 the set is again extended to six rows, and y itself moves to rows 4
		// to 6.
		Operator lag = lagByDefinition(exampleSet("Attribute$;Lag", "y;-1", "y;-2", "y;-3"), "extend_exampleset", "true");
		Assert.assertEquals("?,?,?,10,20,30", values(lag, "example set output", "y"));
		// Each negative lag is named with a plus sign and shifted one row earlier per step: y+1
		// holds 10, 20, 30 in rows 3 to 5, and y+3 holds them in rows 1 to 3.
		Assert.assertEquals("?,?,10,20,30,?", values(lag, "example set output", "y+1"));
		Assert.assertEquals("?,10,20,30,?,?", values(lag, "example set output", "y+2"));
		Assert.assertEquals("10,20,30,?,?,?", values(lag, "example set output", "y+3"));
	}

	@Test
	public void includingSpecialAttributesStillFindsRegularOnes() throws Exception {
		// Without extending, a lag of -1 gives each row the next row's y, so the last row is
		// missing.
		Operator lag = lagByDefinition(exampleSet("Attribute$;Lag", "y;-1"), "include_special", "true");
		Assert.assertEquals("20,30,?", values(lag, "example set output", "y+1"));
	}

	@Test
	public void aNominalLagColumnIsRejectedInTheNameOfLag() throws Exception {
		try {
			// The Lag column here is nominal with the value "one", and the error names that
			// column, the operator and the parameter role.
			lagByDefinition(exampleSet("Attribute$;Lag$", "x;one"));
			Assert.fail();
		} catch (UserError e) {
			Assert.assertEquals("Attribute Lag given to Lag as Lag must be numerical.", e.getMessage());
		}
	}
}
