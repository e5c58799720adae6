/*
 * Chains three operators. The input passes through Order and then through Empty's through port.
 * Empty builds an empty set with the attributes from its list, and Describe turns that set into
 * one row per attribute. The run yields the description as result 1 and the passed-through input
 * as result 2. The value type of one attribute is left open so that valid and invalid types can be
 * tried.
 */
package com.elnoza.operator;

import static com.elnoza.ProcessTests.column;
import static com.elnoza.ProcessTests.data;
import static com.elnoza.ProcessTests.process;

import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.IOContainer;
import com.rapidminer.operator.UserError;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Test;

/**
 * Generate Empty Dataset, Generate Description Data and Determine Order in processes.
 */
public class GenerationOperatorsTest {

	/**
	 * %s is the value type given to attribute "when"; "count" is always integer.
	 */
	private static final String EMPTY = "<operator class=\"toolkit:generate_empty_dataset\" name=\"Empty\"><list key=\"attributes\">"
			+ "<parameter key=\"when\" value=\"%s\"/><parameter key=\"count\" value=\"integer\"/></list></operator>"
			+ "<operator class=\"toolkit:generate_description_data\" name=\"Describe\"/>"
			+ "<operator class=\"toolkit:determine_order\" name=\"Order\"/>"
			+ "<connect from_port=\"input 1\" to_op=\"Order\" to_port=\"through 1\"/>"
			+ "<connect from_op=\"Order\" from_port=\"through 1\" to_op=\"Empty\" to_port=\"through 1\"/>"
			+ "<connect from_op=\"Empty\" from_port=\"example set output\" to_op=\"Describe\" to_port=\"example set\"/>"
			+ "<connect from_op=\"Describe\" from_port=\"description set\" to_port=\"result 1\"/>"
			+ "<connect from_op=\"Empty\" from_port=\"through 1\" to_port=\"result 2\"/>";

	@Test
	public void describesTheGeneratedEmptySet() throws Exception {
		// The date_time value type is valid, so the run completes.
		IOContainer results = process(String.format(EMPTY, "date_time")).run(new IOContainer(data("x:integer", "1")));
		ExampleSet description = (ExampleSet) results.getElementAt(0);
		// the creator keeps its columns in hash order
		Assert.assertEquals(column(description, "Attribute::Name").indexOf("when"), column(description, "Attribute::ValueType").indexOf("date_time"));
		// The names are sorted before comparing because the description rows are not in list
		// order.
		Assert.assertEquals(Arrays.asList("count", "when"), column(description, "Attribute::Name").stream().sorted().collect(Collectors.toList()));
		// The one-row input reaches result 2 unchanged in size after passing through both
		// operators.
		Assert.assertEquals(1, ((ExampleSet) results.getElementAt(1)).size());
	}

	@Test
	public void unknownValueTypeFails() throws Exception {
		try {
			// "colour" is not a known value type, so building the empty set fails with a
			// UserError.
			process(String.format(EMPTY, "colour")).run(new IOContainer(data("x:integer", "1")));
			Assert.fail();
		} catch (UserError e) {
			Assert.assertEquals(112, e.getCode());
		}
	}
}
