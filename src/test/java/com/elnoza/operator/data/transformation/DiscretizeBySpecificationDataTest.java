/*
 * Tests Discretize by Specification Data. The operator reads each attribute's lower limit, upper
 * limit and bin count from a specification set and bins the data by equal width. Here "age" runs
 * from 20 to 50 in three bins of width 10. The discretize helper configures and runs the operator
 * licensed. The tests check the bin name schemas, a view that keeps a label role, and applying the
 * delivered model to another set.
 */
package com.elnoza.operator.data.transformation;

import static com.elnoza.operator.OperatorTests.exampleSet;
import static com.elnoza.operator.OperatorTests.give;
import static com.elnoza.operator.OperatorTests.operator;
import static com.elnoza.operator.OperatorTests.values;

import com.elnoza.objects.DiscretizationModel;
import com.elnoza.operator.LicensedAbstractDiscretizationOperator;
import com.rapidminer.example.Attributes;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.Operator;

import org.junit.Assert;
import org.junit.Test;

/**
 * Equal-width bins from a specification set: "age" from 20 to 50 in three bins.
 */
public class DiscretizeBySpecificationDataTest {

	/**
	 * Maps the specification set's columns to the parameters. Because upper limits are included, a
	 * value equal to a bin's upper bound falls into that bin.
	 */
	private static Operator discretize(ExampleSet data, String... parameters) throws Exception {
		Operator discretize = operator("toolkit:discretize_by_specification_data", "attribute_name_attribute", "name", "lower_limit_attribute", "lower",
				"upper_limit_attribute", "upper", "number_of_bins_attribute", "bins", "bins_include_upper_limit", "true");
		// The extra arguments are read as key and value pairs.
		for (int i = 0; i < parameters.length; i += 2) {
			discretize.setParameter(parameters[i], parameters[i + 1]);
		}
		give(discretize, "example set input", data);
		give(discretize, "specification set", exampleSet("name$;lower;upper;bins", "age;20;50;3"));
		((LicensedAbstractDiscretizationOperator) discretize).doWork(true);
		return discretize;
	}

	@Test
	public void binNamesFollowTheirSchema() throws Exception {
		// For ages 30, 41 and 51: 30 equals bin 1's included upper bound, so it lands in ]20;30].
		// 41 lands in bin 3, ]40;50]. 51 is above 50 and becomes missing.
		String[][] expected = { { "NUMBER", "1,3,?" }, { "NUMBERED", "bin1,bin3,?" }, { "INTERVAL", "]20;30],]40;50],?" },
				{ "NUMBERED_INTERVAL", "1: ]20;30],3: ]40;50],?" } };
		for (String[] schema : expected) {
			Operator discretize = discretize(exampleSet("age", "30", "41", "51"), "bin_name_schema", schema[0]);
			Assert.assertEquals(schema[1], values(discretize, "example set output", "age"));
			// Every schema also delivers a DiscretizationModel at the preprocessing model port.
			Assert.assertTrue(discretize.getOutputPorts().getPortByName("preprocessing model").getRawData() instanceof DiscretizationModel);
		}
	}

	@Test
	public void aViewKeepsTheRoleOnTheDiscretizedAttribute() throws Exception {
		ExampleSet data = exampleSet("age", "25", "45");
		// Gives age the label role, so the view has to carry that role onto its binned version.
		data.getAttributes().setLabel(data.getAttributes().get("age"));
		Operator discretize = discretize(data, "create_view", "true");
		Attributes attributes = ((ExampleSet) discretize.getOutputPorts().getPortByName("example set output").getRawData()).getAttributes();
		// One attribute in all means the discretized label replaces age and is not added beside
		// it.
		Assert.assertEquals(1, attributes.allSize());
		Assert.assertTrue(attributes.getLabel().isNominal());
		// 25 falls into ]20;30] and 45 into ]40;50], so the bins are 1 and 3.
		Assert.assertEquals("1,3", values(discretize, "example set output", "age"));
	}

	@Test
	public void applyModelBinsAnotherSetByTheModel() throws Exception {
		Operator apply = operator("apply_model");
		// The model comes from discretizing a single age with the NUMBER schema; Apply Model then
		// bins 45 into 3 and 21 into 1.
		give(apply, "model", discretize(exampleSet("age", "30"), "bin_name_schema", "NUMBER").getOutputPorts().getPortByName("preprocessing model").getRawData());
		give(apply, "unlabelled data", exampleSet("age", "45", "21"));
		apply.doWork();
		Assert.assertEquals("3,1", values(apply, "labelled data", "age"));
	}
}
