/*
 * Runs the toolkit's Split Validation and Sliding Window Validation operators inside small
 * processes built from XML, where a default model learns in the training subprocess and
 * apply_model with performance score it in the testing subprocess. The tests then check the
 * resulting performance, predictions, window reports and log rows, and a last test covers Extract
 * Macro from Performance. validation builds the process, data and ramp build labelled example
 * sets, work feeds a set to the operator named Op and runs it, and output reads what Op left on a
 * port afterwards. Each test builds its own process, so the tests share no state.
 */
package com.elnoza.operator.validation;

import static com.elnoza.ProcessTests.column;
import static com.elnoza.ProcessTests.process;

import com.elnoza.operator.LicensedOperatorChain;
import com.elnoza.tools.ExampleSetCreator;
import com.rapidminer.Process;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.ValueDouble;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.ProcessSetupError;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.performance.PerformanceCriterion;
import com.rapidminer.operator.performance.PerformanceVector;
import com.rapidminer.tools.Ontology;

import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Split Validation and Sliding Window Validation around the host's default model, apply model and
 * performance operators, and Extract Macro from Performance.
 */
public class ValidationOperatorsTest {

	/**
	 * The validation Op of the key: the default model learns in Training, Testing applies and
	 * evaluates it and passes the port of the operator to the test set results.
	 */
	private static Process validation(String key, String parameters, String resultOperator, String resultPort) throws Exception {
		// Op's two nested process elements are training first and testing second. resultOperator
		// and resultPort choose what reaches the test set results port, which one setup-check test
		// wires to the wrong type. Op's model and test result set go to the outer results 1 and 2.
		return process("<operator class=\"toolkit:" + key + "\" name=\"Op\"><parameter key=\"enable_parallel_execution\" value=\"false\"/>"
				+ parameters + "<process><operator class=\"default_model\" name=\"Learn\"/>"
				+ "<connect from_port=\"training set\" to_op=\"Learn\" to_port=\"training set\"/><connect from_op=\"Learn\" from_port=\"model\" to_port=\"model\"/>"
				+ "</process><process><operator class=\"apply_model\" name=\"Apply\"/><operator class=\"performance\" name=\"Evaluate\"/>"
				+ "<connect from_port=\"model\" to_op=\"Apply\" to_port=\"model\"/><connect from_port=\"test set\" to_op=\"Apply\" to_port=\"unlabelled data\"/>"
				+ "<connect from_op=\"Apply\" from_port=\"labelled data\" to_op=\"Evaluate\" to_port=\"labelled data\"/>"
				+ "<connect from_op=\"Evaluate\" from_port=\"performance\" to_port=\"performance\"/>"
				+ "<connect from_op=\"" + resultOperator + "\" from_port=\"" + resultPort + "\" to_port=\"test set results\"/></process></operator>"
				+ "<connect from_op=\"Op\" from_port=\"model\" to_port=\"result 1\"/><connect from_op=\"Op\" from_port=\"test result set\" to_port=\"result 2\"/>");
	}

	/** Rows with the time t in seconds (as milliseconds) and a label of the given values. */
	private static ExampleSet data(int labelType, Object... labels) {
		// Row i gets t = i * 1000, i.e. i seconds in milliseconds, which the time-window test
		// relies on. y takes labelType, so a nominal type needs String labels and a numeric one
		// Integer labels; any other element type fails the Integer cast.
		ExampleSetCreator creator = new ExampleSetCreator(new String[] { "t", "y" }, new int[] { Ontology.INTEGER, labelType });
		for (int i = 0; i < labels.length; i++) {
			creator.setValue("t", i * 1000);
			if (labels[i] instanceof String) {
				creator.setValue("y", (String) labels[i]);
			} else {
				creator.setValue("y", ((Integer) labels[i]).doubleValue());
			}
			creator.commit();
		}
		ExampleSet set = creator.finish();
		// Marking y as label gives the default model and the performance operator their target.
		set.getAttributes().setLabel(set.getAttributes().get("y"));
		return set;
	}

	/** Rows 0 to n - 1, each labelled with its index. */
	private static ExampleSet ramp(int n) {
		// Row i carries label i, so a window's mean and errors follow from its row indices; for
		// example, rows 0 to 9 average 4.5.
		Object[] labels = new Object[n];
		for (int i = 0; i < n; i++) {
			labels[i] = i;
		}
		return data(Ontology.INTEGER, labels);
	}

	/** Gives the data to Op and lets it work behind the licence check. */
	private static Operator work(Process process, ExampleSet data) throws Exception {
		// The process must hold an operator named Op that is a LicensedOperatorChain, or the cast
		// below fails; the data goes straight into its example set port rather than through the
		// process inputs.
		Operator op = process.getOperator("Op");
		op.getInputPorts().getPortByName("example set").receive(data);
		((LicensedOperatorChain) op).doWork(true);
		return op;
	}

	private static <T> T output(Operator op, String port, Class<T> type) throws Exception {
		// A port holding another type throws ClassCastException here.
		return type.cast(op.getOutputPorts().getPortByName(port).getRawData());
	}

	@Test
	public void splitValidationTrainsOnTheFirstPartAndTestsOnTheRest() throws Exception {
		Process process = validation("split_validation", "<parameter key=\"split_ratio\" value=\"0.75\"/>"
				+ "<parameter key=\"sampling_type\" value=\"linear sampling\"/>", "Evaluate", "example set");
		// With ratio 0.75 and linear sampling, the 20 rows split in order. Rows 0 to 14 train (10
		// a, 5 b, so the default model predicts a), and rows 15 to 19 (b, a, a, b, b) test, where
		// 2 of 5 predictions are right, giving accuracy 0.4.
		Operator op = work(process, data(Ontology.POLYNOMINAL, "a,a,b,a,a,b,a,a,b,a,a,b,a,b,a,b,a,a,b,b".split(",")));
		Assert.assertEquals(0.4, output(op, "performance", PerformanceVector.class).getMainCriterion().getMikroAverage(), 1e-9);
		Assert.assertEquals("[a, a, a, a, a]", column(output(op, "test result set", ExampleSet.class), "prediction(y)").toString());
		Assert.assertEquals("Default model, predicting a", output(op, "model", Object.class).toString());
	}

	@Test
	public void anAbsoluteSplitLargerThanTheSetIsAUserError() throws Exception {
		// Neither configuration can be met by 20 rows: the first leaves the absolute sizes at
		// their defaults, the second asks for 30 test rows. Each must raise a UserError with code
		// 110 instead of running.
		for (String size : new String[] { "<parameter key=\"split\" value=\"absolute\"/>",
				"<parameter key=\"split\" value=\"absolute\"/><parameter key=\"training_set_size\" value=\"-1\"/><parameter key=\"test_set_size\" value=\"30\"/>" }) {
			try {
				work(validation("split_validation", size, "Evaluate", "example set"), ramp(20));
				// Reached only if no error was thrown; the message names the configuration that
				// got through.
				Assert.fail(size);
			} catch (UserError e) {
				Assert.assertEquals(110, e.getCode());
			}
		}
	}

	@Test
	public void splitValidationChecksItsTestResultsOnce() throws Exception {
		// Evaluate's performance port feeds test set results, which expects an ExampleSet, so
		// checkProcess reports a type mismatch. Counting exactly one such message catches the same
		// error being reported twice.
		List<ProcessSetupError> errors = validation("split_validation", "", "Evaluate", "performance").checkProcess();
		Assert.assertEquals(1, errors.stream().filter(e -> e.getMessage().equals("Expected ExampleSet (? examples, attributes []), but got PerformanceVector.")).count());
	}

	@Test
	public void slidingWindowsStepPastTheirTestWindowsAfterTheHorizon() throws Exception {
		// In 1-based rows, training covers 1 to 10, the horizon of 2 skips 11 and 12, and testing
		// covers 13 to 17. Each step adds 8, so the fourth window tests 37 to 41, the last of the
		// 41 rows, and a fifth would start testing at 45.
		Process process = validation("sliding_window_validation", "<parameter key=\"sort_input_example_set\" value=\"false\"/>"
				+ "<parameter key=\"train_window_width_examples\" value=\"10\"/><parameter key=\"test_window_horizon_examples\" value=\"2\"/>"
				+ "<parameter key=\"test_window_width_examples\" value=\"5\"/><parameter key=\"step_size_examples\" value=\"8\"/>", "Evaluate", "example set");
		Operator op = work(process, ramp(41));
		ExampleSet report = output(op, "reporting", ExampleSet.class);
		Assert.assertEquals("[1, 9, 17, 25]", column(report, "TrainWindowStart").toString());
		Assert.assertEquals("[13, 21, 29, 37]", column(report, "TestWindowStart").toString());
		// each window tests rows 12 to 16 after its own rows 0 to 9, whose mean is 4.5
		String rmse = String.valueOf(Math.sqrt((7.5 * 7.5 + 8.5 * 8.5 + 9.5 * 9.5 + 10.5 * 10.5 + 11.5 * 11.5) / 5));
		// The report holds values as strings, hence String.valueOf. Every window gets the same
		// RMSE because shifting a window raises its training mean and its test labels by the same
		// amount.
		Assert.assertEquals(Collections.nCopies(4, rmse), column(report, "RootMeanSquaredError"));
		// 4 windows of 5 test rows give 20 rows.
		Assert.assertEquals(20, output(op, "test result set", ExampleSet.class).size());
		// A one-element array serves as a counter because the lambda can only capture effectively
		// final locals.
		final int[] logged = new int[1];
		// The log table gets one row per window, so four windows give four rows.
		process.getDataTable("Log::Op").forEach(row -> logged[0]++);
		Assert.assertEquals(4, logged[0]);
	}

	@Test
	public void slidingWindowsKeepTheLastShortTestWindow() throws Exception {
		// Training rows 1 to 10 are followed by testing rows 11 to 15, as the first end of 15
		// shows. With step 3, the seventh window's test 29 to 33 and the eighth's 32 to 36 are
		// both cut at row 32, leaving short windows of 4 and 1 rows that must still be reported. A
		// ninth window would need training rows 25 to 34, past the end.
		Process process = validation("sliding_window_validation", "<parameter key=\"sort_input_example_set\" value=\"false\"/>"
				+ "<parameter key=\"train_window_width_examples\" value=\"10\"/><parameter key=\"test_window_width_examples\" value=\"5\"/>"
				+ "<parameter key=\"step_size_examples\" value=\"3\"/>", "Evaluate", "example set");
		ExampleSet report = output(work(process, ramp(32)), "reporting", ExampleSet.class);
		Assert.assertEquals("[1, 4, 7, 10, 13, 16, 19, 22]", column(report, "TrainWindowStart").toString());
		Assert.assertEquals("[15, 18, 21, 24, 27, 30, 32, 32]", column(report, "TestWindowEndEffective").toString());
	}

	@Test
	public void aFullLastTestWindowMeetsAMinimumOfTheTestWidth() throws Exception {
		// min_examples_test equals the test width, so a window needs all 5 test rows. Rows 11 to
		// 15 and 16 to 20 each hold exactly 5 of the 20 rows, and both must still appear.
		Process process = validation("sliding_window_validation", "<parameter key=\"sort_input_example_set\" value=\"false\"/>"
				+ "<parameter key=\"train_window_width_examples\" value=\"10\"/><parameter key=\"test_window_width_examples\" value=\"5\"/>"
				+ "<parameter key=\"min_examples_test\" value=\"5\"/>", "Evaluate", "example set");
		ExampleSet report = output(work(process, ramp(20)), "reporting", ExampleSet.class);
		Assert.assertEquals("[11, 16]", column(report, "TestWindowStart").toString());
	}

	@Test
	public void sortingWithoutATimestampAttributeIsReportedAsEmpty() throws Exception {
		// Unlike the other sliding-window tests, sort_input_example_set is not turned off and no
		// timestamp attribute is named. The run must fail with the toolkit.attribute_empty
		// identifier instead of producing windows.
		try {
			work(validation("sliding_window_validation", "", "Evaluate", "example set"), ramp(5));
			Assert.fail();
		} catch (UserError e) {
			Assert.assertEquals("toolkit.attribute_empty", e.getErrorIdentifier());
		}
	}

	@Test
	public void timeWindowsStepPastTheirTestWindows() throws Exception {
		// data puts row i at i seconds, so widths of 10, 5 and 8 seconds select the same windows
		// as 10, 5 and 8 examples: start indices 1, 9, 17 and 25, each with 10 training and 5 test
		// rows.
		Process process = validation("sliding_window_validation", "<parameter key=\"size_type\" value=\"time\"/>"
				+ "<parameter key=\"timestamp_attribute\" value=\"t\"/><parameter key=\"train_window_width_time\" value=\"10.SECONDS\"/>"
				+ "<parameter key=\"test_window_width_time\" value=\"5.SECONDS\"/><parameter key=\"step_size_time\" value=\"8.SECONDS\"/>",
				"Evaluate", "example set");
		Operator op = work(process, ramp(40));
		ExampleSet report = output(op, "reporting", ExampleSet.class);
		Assert.assertEquals("[1, 9, 17, 25]", column(report, "TrainWindowStartIndex").toString());
		Assert.assertEquals(Collections.nCopies(4, "10"), column(report, "TrainWindowNumberOfExamples"));
		Assert.assertEquals(Collections.nCopies(4, "5"), column(report, "TestWindowNumberOfExamples"));
		Assert.assertEquals(20, output(op, "test result set", ExampleSet.class).size());
	}

	@Test
	public void varyingWindowsLogTheirStandardDeviation() throws Exception {
		// Each window trains on 2 rows of the labels a, a, a, a, a, b. The expected mean 0.75 and
		// deviation sqrt(3)/4 fit four windows scoring 1, 1, 1 and 0, since sqrt(3/4 - 9/16) =
		// sqrt(3/16) is their population standard deviation.
		Process process = validation("sliding_window_validation", "<parameter key=\"sort_input_example_set\" value=\"false\"/>"
				+ "<parameter key=\"train_window_width_examples\" value=\"2\"/>", "Evaluate", "example set");
		Operator op = work(process, data(Ontology.POLYNOMINAL, "a,a,a,a,a,b".split(",")));
		// getValue returns the operator's logged value objects, read here as doubles.
		Assert.assertEquals(0.75, ((ValueDouble) op.getValue("performance main criterion")).getDoubleValue(), 1e-9);
		Assert.assertEquals(Math.sqrt(3) / 4, ((ValueDouble) op.getValue("std deviation main criterion")).getDoubleValue(), 1e-9);
	}

	@Test
	public void extractsTheMainOrAnIndexedCriterion() throws Exception {
		// Index 3 is out of range for two criteria, so index 2 counts from 1 and picks the second
		// criterion; its value lands in macro m as the text 2.0.
		Process process = process("<operator class=\"toolkit:extract_macro_from_performance\" name=\"Op\"><parameter key=\"macro\" value=\"m\"/>"
				+ "<parameter key=\"macro_type\" value=\"by index\"/><parameter key=\"performance index\" value=\"2\"/></operator>");
		PerformanceVector performance = new PerformanceVector();
		performance.addCriterion(new PerformanceCriterion("accuracy", 3, 4, false));
		performance.addCriterion(new PerformanceCriterion("root_mean_squared_error", 8, 2, true));
		Operator op = process.getOperator("Op");
		op.getInputPorts().getPortByName("performance").receive(performance);
		// Run directly instead of through work, which needs an example set port and a
		// LicensedOperatorChain.
		op.doWork();
		Assert.assertEquals("2.0", process.getMacroHandler().getMacro("m"));
		// Index 3 exceeds the two criteria and must raise the out-of-range UserError.
		op.setParameter("performance index", "3");
		try {
			op.doWork();
			Assert.fail("no third criterion");
		} catch (UserError e) {
			Assert.assertEquals("toolkit.performance.criterion_index_out_of_range", e.getErrorIdentifier());
		}
	}
}
