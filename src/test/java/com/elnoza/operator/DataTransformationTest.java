/*
 * Each test builds a process from an XML fragment with the shared ProcessTests helpers and feeds
 * it example sets written as a typed header plus comma-separated rows. It then checks the values
 * of one column of the result, or the error identifier the run raises. The SortedExampleSet test
 * builds the views directly instead of through a process. Tests share no state: every one creates
 * its own process and input.
 */
package com.elnoza.operator;

import static com.elnoza.ProcessTests.column;
import static com.elnoza.ProcessTests.data;
import static com.elnoza.ProcessTests.process;

import com.elnoza.data.exampleset.SortedExampleSet;
import com.rapidminer.Process;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.IOContainer;
import com.rapidminer.operator.UserError;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

/**
 * Sort, union and rename in processes.
 */
public class DataTransformationTest {

	/**
	 * The single %s takes the value of fail_on_different_types. Process inputs 1 and 2 feed the
	 * two example set ports. With suffix "_", the union test below expects the clashing column of
	 * the second set to come out as v_1.
	 */
	private static final String UNION = "<operator class=\"toolkit:union\" name=\"Union\"><parameter key=\"fail_on_different_types\" value=\"%s\"/>"
			+ "<parameter key=\"attribute_name_suffix\" value=\"_\"/></operator>"
			+ "<connect from_port=\"input 1\" to_op=\"Union\" to_port=\"example set 1\"/>"
			+ "<connect from_port=\"input 2\" to_op=\"Union\" to_port=\"example set 2\"/>"
			+ "<connect from_op=\"Union\" from_port=\"result set\" to_port=\"result 1\"/>";

	@Test
	public void sortsByPrimaryThenAdditionalKeys() throws Exception {
		// The primary key is age. The list adds name as a second key, sorted in decreasing order.
		Process process = process("<operator class=\"toolkit:sort\" name=\"Sort\"><parameter key=\"primary_sort_attribute\" value=\"age\"/>"
				+ "<list key=\"additional_sort_attributes\"><parameter key=\"name\" value=\"decreasing\"/></list></operator>"
				+ "<connect from_port=\"input 1\" to_op=\"Sort\" to_port=\"example set input\"/>"
				+ "<connect from_op=\"Sort\" from_port=\"example set output\" to_port=\"result 1\"/>");
		// Rows a and c share age 30, and d has a missing age.
		ExampleSet sorted = (ExampleSet) process.run(new IOContainer(data("name:polynominal,age:integer", "a,30", "b,20", "c,30", "d,?"))).getElementAt(0);
		// b (20) comes first. The two 30s are then ordered by name decreasing, so c comes before
		// a. d, whose age is missing, comes last.
		Assert.assertEquals(Arrays.asList("b", "c", "a", "d"), column(sorted, "name"));
	}

	@Test
	public void sortedSetsInOtherOrdersDiffer() throws Exception {
		ExampleSet set = data("x:integer", "1", "2");
		// Both views wrap the same set and key and differ only in direction.
		ExampleSet up = new SortedExampleSet(set, SortedExampleSet.INCREASING, false, set.getAttributes().get("x"));
		ExampleSet down = new SortedExampleSet(set, SortedExampleSet.DECREASING, false, set.getAttributes().get("x"));
		// The sort direction takes part in equality, and a clone keeps it.
		Assert.assertNotEquals(up, down);
		Assert.assertEquals(up, up.clone());
	}

	@Test
	public void unionSuffixesClashingTypesOrFails() throws Exception {
		// Both sets have a column v, but one is integer and the other nominal. The same container
		// is run twice below.
		IOContainer input = new IOContainer(data("id:integer,v:integer", "1,5"), data("v:polynominal", "x"));
		// With the type check off, the clash is resolved by renaming instead of failing.
		ExampleSet union = (ExampleSet) process(String.format(UNION, false)).run(input).getElementAt(0);
		// The first set's integer v keeps its name. The row from the second set has no value
		// there.
		Assert.assertEquals(Arrays.asList("5", "?"), column(union, "v"));
		// The second set's nominal v becomes v_1, missing for the row from the first set.
		Assert.assertEquals(Arrays.asList("?", "x"), column(union, "v_1"));
		try {
			// The same input with fail_on_different_types set to true has to end in a UserError.
			process(String.format(UNION, true)).run(input);
			Assert.fail();
		} catch (UserError e) {
			Assert.assertEquals("toolkit.union_incompatible_attribute_types", e.getErrorIdentifier());
		}
	}

	@Test
	public void renamesByPairListAndTable() throws Exception {
		// Three rename sources are combined. The pair a→a changes nothing, the list renames b to
		// b2, and the table on the second input maps the "from" column to the "to" column.
		Process process = process("<operator class=\"toolkit:rename_attributes\" name=\"Rename\"><parameter key=\"old_name\" value=\"a\"/>"
				+ "<parameter key=\"new_name\" value=\"a\"/><list key=\"attributes\"><parameter key=\"b\" value=\"b2\"/></list>"
				+ "<parameter key=\"old_name_attribute\" value=\"from\"/><parameter key=\"new_name_attribute\" value=\"to\"/></operator>"
				+ "<connect from_port=\"input 1\" to_op=\"Rename\" to_port=\"example set input\"/>"
				+ "<connect from_port=\"input 2\" to_op=\"Rename\" to_port=\"rename_table\"/>"
				+ "<connect from_op=\"Rename\" from_port=\"example set output\" to_port=\"result 1\"/>");
		ExampleSet input = data("a:integer,b:integer,c:integer", "1,2,3");
		// The rename table holds the single row c→c2.
		ExampleSet renamed = (ExampleSet) process.run(new IOContainer(input, data("from:polynominal,to:polynominal", "c,c2"))).getElementAt(0);
		// All three sources are applied in one run.
		Assert.assertEquals("[a, b2, c2]", renamed.getAttributes().toString());
		// The input set keeps its original attribute names, so the output is not the same
		// attribute objects renamed in place.
		Assert.assertEquals("[a, b, c]", input.getAttributes().toString());
		// The output port's metadata after the run also carries the list rename b→b2.
		Assert.assertNotNull(((com.rapidminer.operator.ports.metadata.ExampleSetMetaData) process.getOperator("Rename").getOutputPorts()
				.getPortByName("example set output").getMetaData()).getAttributeByName("b2"));
	}
}
