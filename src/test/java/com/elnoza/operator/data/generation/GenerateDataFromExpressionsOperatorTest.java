/*
 * Tests Generate Data from Expressions by building a one-operator process from the attribute and
 * role lists, given as XML parameter entries. Each test then either runs the operator through its
 * licensed work method, runs only its metadata transformation, or checks the UserError raised for
 * bad input and for a run without a licence.
 */
package com.elnoza.operator.data.generation;

import com.elnoza.operator.LicensedOperator;
import com.rapidminer.Process;
import com.rapidminer.RapidMiner;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.tools.Ontology;
import org.junit.Assert;
import org.junit.Test;

/**
 * Runs the operator of a process behind the licence check.
 */
public class GenerateDataFromExpressionsOperatorTest {

	/**
	 * Places the attribute and role entries inside the two list parameters. It adds a charset
	 * macro, which expressions reach as %{charset}, and returns the operator named Gen.
	 */
	private static LicensedOperator operator(String attributes, String roles) throws Exception {
		RapidMiner.init();
		Process process = new Process("<process version=\"9.10\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"toolkit:generate_data_from_expressions\" name=\"Gen\"><list key=\"attribute_list\">" + attributes
				+ "</list><list key=\"role_list\">" + roles + "</list></operator></process></operator></process>");
		process.getMacroHandler().addMacro("charset", "US-ASCII");
		return (LicensedOperator) process.getOperator("Gen");
	}

	@Test
	public void generatesOneExampleWithRoles() throws Exception {
		// n is 2 and takes the id role; text depends on n and on the charset macro, and it is
		// expected to give "AB".
		LicensedOperator op = operator("<parameter key=\"n\" value=\"2\"/><parameter key=\"text\" value=\"encode(16704 + n, n, %{charset})\"/>",
				"<parameter key=\"n\" value=\"id\"/>");
		op.doWork(true);
		ExampleSet set = op.getOutputPorts().getPortByName("example set output").getDataOrNull(ExampleSet.class);
		Example example = set.getExample(0);
		// The operator generates exactly one example, whose id value is n's 2.
		Assert.assertEquals(1, set.size());
		Assert.assertEquals("2", example.getValueAsString(set.getAttributes().getId()));
		Assert.assertEquals("AB", example.getValueAsString(set.getAttributes().get("text")));
	}

	@Test
	public void designTimeMetaDataListsEveryAttributeAndRoleAfterAReferenceToAnEarlierOne() throws Exception {
		// m refers to n, which is declared before it; k comes after m and is given the id role.
		LicensedOperator op = operator("<parameter key=\"n\" value=\"2\"/><parameter key=\"m\" value=\"n + 1\"/><parameter key=\"k\" value=\"3\"/>",
				"<parameter key=\"k\" value=\"id\"/>");
		// Only the metadata transformation runs here, so no expression is evaluated.
		op.getTransformer().transformMetaData();
		ExampleSetMetaData metaData = (ExampleSetMetaData) op.getOutputPorts().getPortByName("example set output").getMetaData();
		// At design time m is expected to be listed as nominal.
		Assert.assertEquals(Ontology.NOMINAL, metaData.getAttributeByName("m").getValueType());
		Assert.assertEquals("id", metaData.getAttributeByName("k").getRole());
	}

	@Test
	public void refusesBadInput() throws Exception {
		// Each case holds the attribute entries, the role entries and the expected message: an
		// empty attribute list, a trailing plus that fails at character 4, and a role for an
		// attribute b that was never declared.
		String[][] cases = { { "", "", "Parameter attribute_list is not set." },
				{ "<parameter key=\"a\" value=\"1 +\"/>", "", "Expression 1 + failed: Syntax error in 1 + at character 4." },
				{ "<parameter key=\"a\" value=\"1\"/>", "<parameter key=\"b\" value=\"id\"/>", "Attribute b given by parameter attribute_name does not exist." } };
		for (String[] c : cases) {
			try {
				operator(c[0], c[1]).doWork(true);
				// Passing the expected message to fail names the case that did not throw.
				Assert.fail(c[2]);
			} catch (UserError e) {
				Assert.assertEquals(c[2], e.getMessage());
			}
		}
		try {
			// A valid single attribute run without a licence is refused with
			// toolkit.license_exceeded_functionality.
			operator("<parameter key=\"a\" value=\"1\"/>", "").doWork(false);
			Assert.fail();
		} catch (UserError e) {
			Assert.assertEquals("toolkit.license_exceeded_functionality", e.getErrorIdentifier());
		}
	}
}
