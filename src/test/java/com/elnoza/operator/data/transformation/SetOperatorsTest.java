/*
 * Tests the set operators Set Minus, Intersect and Difference, which compare rows by the key
 * attribute id chosen through KEY. The tests check which rows survive and in what order, that
 * Intersect also trims its other inputs and ends when nothing is connected, that missing nominal
 * keys stay missing, and the result metadata that Difference derives.
 */
package com.elnoza.operator.data.transformation;

import static com.elnoza.operator.OperatorTests.exampleSet;
import static com.elnoza.operator.OperatorTests.give;
import static com.elnoza.operator.OperatorTests.operator;
import static com.elnoza.ProcessTests.process;
import static com.elnoza.operator.OperatorTests.values;

import com.elnoza.operator.LicensedOperator;
import com.elnoza.tools.ExampleSetCreator;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.tools.Ontology;

import org.junit.Assert;
import org.junit.Test;

/**
 * Set Minus, Intersect and Difference on the key attribute "id".
 */
public class SetOperatorsTest {

	/**
	 * Parameter pairs that select the single attribute id as the key.
	 */
	private static final String[] KEY = { "attribute_filter_type", "single", "attribute", "id" };

	@Test
	public void setMinusKeepsRowsWhoseKeyNoSubtrahendHas() throws Exception {
		Operator setMinus = operator("toolkit:set_minus", KEY);
		// Key 2 appears twice in the input, and the subtrahend also has key 3, which the input
		// lacks.
		give(setMinus, "input set", exampleSet("id;v", "4;40", "2;20", "1;10", "2;21"));
		give(setMinus, "subtrahend set 1", exampleSet("id", "3", "2"));
		((LicensedOperator) setMinus).doWork(true);
		// Both rows with key 2 are dropped. The remaining keys 4 and 1 come out sorted as 1 and 4,
		// and v follows its row.
		Assert.assertEquals("1,4", values(setMinus, "result set", "id"));
		Assert.assertEquals("10,40", values(setMinus, "result set", "v"));
	}

	@Test
	public void intersectGivesEachInputItsRowsWithKeysOfAllInputs() throws Exception {
		// Both the main output and example set 1 are connected to process results, so each input's
		// trimmed set is delivered.
		Operator intersect = process("<operator class=\"toolkit:intersect\" name=\"Intersect\"><parameter key=\"attribute_filter_type\" value=\"single\"/>"
				+ "<parameter key=\"attribute\" value=\"id\"/></operator>"
				+ "<connect from_op=\"Intersect\" from_port=\"example set output\" to_port=\"result 1\"/>"
				+ "<connect from_op=\"Intersect\" from_port=\"example set 1\" to_port=\"result 2\"/>").getOperator("Intersect");
		// The keys common to both sets are 2 and 3.
		give(intersect, "example set", exampleSet("id", "3", "1", "2"));
		give(intersect, "example set 1", exampleSet("id;w$", "5;e", "3;c", "2;b", "3;d"));
		((LicensedOperator) intersect).doWork(true);
		Assert.assertEquals("2,3", values(intersect, "example set output", "id"));
		// Example set 1 keeps every row with a common key, including both rows with key 3: b for
		// key 2, then c and d for key 3.
		Assert.assertEquals("b,c,d", values(intersect, "example set 1", "w"));
	}

	/**
	 * The timeout fails the test if the run does not end when no output port is connected.
	 */
	@Test(timeout = 10000)
	public void intersectEndsWhenNoOutputIsConnected() throws Exception {
		Operator intersect = operator("toolkit:intersect", KEY);
		give(intersect, "example set", exampleSet("id", "1", "2"));
		give(intersect, "example set 1", exampleSet("id", "2", "3", "4"));
		((LicensedOperator) intersect).doWork(true);
	}

	@Test
	public void differenceDropsEveryRowOfAKeyAnotherInputHas() throws Exception {
		Operator difference = operator("toolkit:difference", KEY);
		// Keys 2, 4, 2 against 3, 2: key 2 is in both inputs and loses both its rows, which leaves
		// the keys found in only one input, 3 and 4.
		give(difference, "example set", exampleSet("id;v", "2;20", "4;40", "2;21"));
		give(difference, "example set 1", exampleSet("id", "3", "2"));
		((LicensedOperator) difference).doWork(true);
		Assert.assertEquals("3,4", values(difference, "result set", "id"));
	}

	@Test
	public void differenceKeepsMissingNominalValuesMissing() throws Exception {
		Operator difference = operator("toolkit:difference", "attribute_filter_type", "single", "attribute", "name");
		// A single polynominal row whose name is missing.
		ExampleSetCreator names = new ExampleSetCreator(new String[] { "name" }, new int[] { Ontology.POLYNOMINAL });
		names.setMissing("name");
		names.commit();
		give(difference, "example set", names.finish());
		give(difference, "example set 1", exampleSet("name$", "b"));
		((LicensedOperator) difference).doWork(true);
		ExampleSet result = difference.getOutputPorts().getPortByName("result set").getDataOrNull(ExampleSet.class);
		Assert.assertEquals("b,?", values(difference, "result set", "name"));
		// The missing key is delivered as NaN, not as a "?" text value, and it is ordered after b.
		Assert.assertTrue(Double.isNaN(result.getExample(1).getValue(result.getAttributes().get("name"))));
	}

	@Test
	public void differenceDeliversTheKeyAttributesAsMetaData() throws Exception {
		Operator difference = operator("toolkit:difference", KEY);
		// Only metadata is given and transformed, so no data is compared.
		difference.getInputPorts().getPortByName("example set").receiveMD(new ExampleSetMetaData(exampleSet("id;v", "1;2")));
		difference.transformMetaData();
		ExampleSetMetaData metaData = (ExampleSetMetaData) difference.getOutputPorts().getPortByName("result set").getMetaData();
		// The result metadata lists only the key id as real, and v is dropped.
		Assert.assertEquals("[id (real)]", metaData.getAllAttributes().toString());
	}
}
