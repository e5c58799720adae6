/*
 * Runs the toolkit's Optimize Feature Set and Optimize Parameters operators on tiny labelled
 * example sets and checks the attributes, performance and test results they deliver. evaluate
 * builds the inner learn, apply and evaluate chain, data marks y as the label, and optimize builds
 * a parameter optimization around Split validation, taking the ratios and error handling as
 * arguments. The feature test first shows that a full run is refused with the licence message. It
 * then fills the operator's port directly and calls doWork(true).
 */
package com.elnoza.operator.optimization;

import static com.elnoza.operator.OperatorTests.exampleSet;
import static com.elnoza.ProcessTests.process;

import com.elnoza.operator.LicensedOperatorChain;
import com.rapidminer.Process;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.IOContainer;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.performance.PerformanceVector;

import org.junit.Assert;
import org.junit.Test;

/**
 * Optimize Feature Set and Optimize Parameters around the host's default model, apply model and
 * performance operators.
 */
public class OptimizationOperatorsTest {

	/** Learns the default model and evaluates it on its training set, then the performance goes to the sink. */
	private static String evaluate(String from, String sink) {
		// Returns an XML fragment, not a whole process. The example set output of from trains
		// Learn, and Learn's model and passed-through example set go to Apply. The performance
		// then reaches the port of the enclosing subprocess named sink. Apply scores the training
		// rows themselves, so the result is training accuracy: for labels x, x, z the mode x is
		// right on 2 of 3 rows.
		return "<operator class=\"default_model\" name=\"Learn\"/><operator class=\"apply_model\" name=\"Apply\"/><operator class=\"performance\" name=\"Evaluate\"/>"
				+ "<connect from_op=\"" + from + "\" from_port=\"example set output\" to_op=\"Learn\" to_port=\"training set\"/>"
				+ "<connect from_op=\"Learn\" from_port=\"model\" to_op=\"Apply\" to_port=\"model\"/><connect from_op=\"Learn\" from_port=\"example set\" to_op=\"Apply\" to_port=\"unlabelled data\"/>"
				+ "<connect from_op=\"Apply\" from_port=\"labelled data\" to_op=\"Evaluate\" to_port=\"labelled data\"/>"
				+ "<connect from_op=\"Evaluate\" from_port=\"performance\" to_port=\"" + sink + "\"/>";
	}

	/** The example set with the label y. */
	private static ExampleSet data(String header, String... rows) {
		ExampleSet set = exampleSet(header, rows);
		// The header must contain a column named y, because the label is looked up by that name.
		set.getAttributes().setLabel(set.getAttributes().get("y"));
		return set;
	}

	@Test
	public void featureSelectionKeepsTheAttributeTheLearningProcessNeeds() throws Exception {
		// Rename fails unless b is selected, so only such individuals have a performance: the
		// mode x of y, two of three rows
		Process process = process("<operator class=\"toolkit:optimize_feature_set\" name=\"Op\"><parameter key=\"population_size\" value=\"4\"/>"
				+ "<parameter key=\"number_of_generations\" value=\"3\"/><parameter key=\"initial_probability\" value=\"1\"/><process>"
				+ "<operator class=\"toolkit:rename_attributes\" name=\"Need\"><parameter key=\"old_name\" value=\"b\"/><parameter key=\"new_name\" value=\"B\"/></operator>"
				+ "<connect from_port=\"training set\" to_op=\"Need\" to_port=\"example set input\"/>" + evaluate("Need", "performance vector") + "</process></operator>");
		try {
			// A normal run stops with the licence message before Op does any work, so the
			// assertions that follow use the direct call instead.
			process.run();
			Assert.fail();
		} catch (UserError e) {
			Assert.assertEquals("This function needs a valid licence of the Toolkit extension.", e.getMessage());
		}
		Operator op = process.getOperator("Op");
		// The refused run left Op without data, so the three-row set goes straight to its training
		// set port: a, b and c are features, and y labels two rows x and one row z.
		op.getInputPorts().getPortByName("training set").receive(data("a;b;c;y$", "1;2;3;x", "4;5;6;x", "7;8;9;z"));
		((LicensedOperatorChain) op).doWork(true);
		// Only selections that contain b can be evaluated, and each of them predicts the mode x,
		// so the best main criterion is 2 of 3 rows correct.
		Assert.assertEquals(2 / 3d, ((PerformanceVector) op.getOutputPorts().getPortByName("performance vector").getRawData()).getMainCriterion().getMakroAverage(), 1e-9);
		ExampleSet selected = (ExampleSet) op.getOutputPorts().getPortByName("example set").getRawData();
		String weights = op.getOutputPorts().getPortByName("attribute weights").getRawData().toString();
		// b must carry weight 1.0, because any selection without it makes Need fail.
		Assert.assertTrue(weights, weights.contains("b: 1.0"));
		for (String name : new String[] { "a", "b", "c" }) {
			// For each attribute, a weight of 1.0 in the text form must match its presence in the
			// selected example set, so weights and selection cannot disagree.
			Assert.assertEquals(weights, weights.contains(name + ": 1.0"), selected.getAttributes().get(name) != null);
		}
		// A one-element array lets the lambda below count rows, since a captured local variable
		// must be effectively final.
		int[] rows = new int[1];
		process.getDataTable("Optimization Log").forEach(row -> rows[0]++);
		// Three log rows, matching number_of_generations of 3.
		Assert.assertEquals(3, rows[0]);
	}

	/** Optimize Op over the values of Split's ratio, with the error handling, delivering Split's test results. */
	private static IOContainer optimize(String ratios, String errorHandling, boolean parallel) throws Exception {
		// Builds Op around Split, whose linear sampling trains on the first rows in order and
		// tests on the rest. It runs on eight rows: two labelled a, then six labelled b. ratios is
		// the text of the single Split.split_ratio entry, either a bracketed range or
		// comma-separated values. The returned container holds result 1, the test result set that
		// Op delivers.
		return process("<operator class=\"toolkit:optimize_parameters\" name=\"Op\"><parameter key=\"enable_parallel_execution\" value=\"" + parallel + "\"/>"
				+ "<parameter key=\"error_handling\" value=\"" + errorHandling + "\"/><list key=\"parameters\"><parameter key=\"Split.split_ratio\" value=\"" + ratios + "\"/></list>"
				+ "<process><operator class=\"toolkit:split_validation\" name=\"Split\"><parameter key=\"sampling_type\" value=\"linear sampling\"/>"
				+ "<process><operator class=\"default_model\" name=\"Learn\"/><connect from_port=\"training set\" to_op=\"Learn\" to_port=\"training set\"/>"
				+ "<connect from_op=\"Learn\" from_port=\"model\" to_port=\"model\"/></process><process><operator class=\"apply_model\" name=\"Apply\"/>"
				+ "<operator class=\"performance\" name=\"Evaluate\"/><connect from_port=\"model\" to_op=\"Apply\" to_port=\"model\"/>"
				+ "<connect from_port=\"test set\" to_op=\"Apply\" to_port=\"unlabelled data\"/><connect from_op=\"Apply\" from_port=\"labelled data\" to_op=\"Evaluate\" to_port=\"labelled data\"/>"
				+ "<connect from_op=\"Evaluate\" from_port=\"performance\" to_port=\"performance\"/>"
				+ "<connect from_op=\"Evaluate\" from_port=\"example set\" to_port=\"test set results\"/></process></operator>"
				+ "<connect from_port=\"input 1\" to_op=\"Split\" to_port=\"example set\"/><connect from_op=\"Split\" from_port=\"performance\" to_port=\"performance\"/>"
				+ "<connect from_op=\"Split\" from_port=\"test result set\" to_port=\"output 1\"/></process></operator>"
				+ "<connect from_port=\"input 1\" to_op=\"Op\" to_port=\"input 1\"/><connect from_op=\"Op\" from_port=\"output 1\" to_port=\"result 1\"/>")
				.run(new IOContainer(data("y$", "a", "a", "b", "b", "b", "b", "b", "b")));
	}

	/**
	 * With 8 rows, ratio 0.75 trains on 6 rows (two a, four b, mode b) and tests on 2 b, scoring
	 * full accuracy, the best of the three ratios tried. So the delivered test set has 2 rows.
	 */
	@Test
	public void parameterOptimizationDeliversTheTestResultsOfTheBestRatio() throws Exception {
		// a quarter learns a and tests on six b, half ties at a, three quarters learn b and test on two b
		Assert.assertEquals(2, ((ExampleSet) optimize("[0.25;0.75;2;linear]", "fail on error", true).getElementAt(0)).size());
	}

	@Test
	public void failingIterationsAreSkippedOrEndTheRun() throws Exception {
		// x cannot serve as a ratio, so that iteration fails. ignore error skips it, and the
		// remaining 0.75 delivers its 2 test rows.
		Assert.assertEquals(2, ((ExampleSet) optimize("x,0.75", "ignore error", false).getElementAt(0)).size());
		try {
			// Here 0.75 runs first, but under fail on error the later x iteration ends the whole
			// run.
			optimize("0.75,x", "fail on error", false);
			Assert.fail();
		} catch (OperatorException e) {
			// The bad value surfaces as split_ratio being unset, not as a parse error.
			Assert.assertEquals("Parameter split_ratio is not set.", e.getMessage());
		}
	}

	@Test
	public void aRangeOfZeroStepsTriesItsMinimum() throws Exception {
		// Zero steps yields only the minimum 0.75: 6 of 8 rows train and 2 remain to test. 0.9 of
		// 8 would leave at most one test row.
		Assert.assertEquals(2, ((ExampleSet) optimize("[0.75;0.9;0;linear]", "fail on error", false).getElementAt(0)).size());
	}
}
