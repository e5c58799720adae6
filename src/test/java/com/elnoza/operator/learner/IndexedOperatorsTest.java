/*
 * Exercises the plug-in's indexed models and indexed collections: Group Processing learns one
 * model per value of the index column and gathers inner results per group, while other operators
 * extend, combine, apply, select from and loop over what it builds. Each test parses process XML,
 * puts inputs straight on operator ports with give and works the named operators one after another
 * with work instead of running the process, so an operator sees only what earlier ones left on
 * connected ports. Results are read raw from output ports with out.
 */
package com.elnoza.operator.learner;

import static com.elnoza.ProcessTests.column;
import static com.elnoza.operator.OperatorTests.exampleSet;
import static com.elnoza.operator.OperatorTests.give;
import static com.elnoza.ProcessTests.process;

import com.elnoza.operator.LicensedOperator;
import com.elnoza.operator.LicensedOperatorChain;
import com.rapidminer.Process;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.IOObjectCollection;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

/**
 * Group Processing and the applying of its indexed model, the operators that combine and extend
 * indexed models and collections, Select Indexed IOObject and Loop Index, behind the licence check.
 */
public class IndexedOperatorsTest {

	/** Group Processing by city around the default model, with the extra inner connections. */
	private static final String GROUPS = "<operator class=\"toolkit:indexed_model\" name=\"Group\"><parameter key=\"attribute_filter_type\" value=\"single\"/>"
			+ "<parameter key=\"attribute\" value=\"city\"/><process><operator class=\"default_model\" name=\"Learn\"/>"
			+ "<connect from_port=\"batch of example set\" to_op=\"Learn\" to_port=\"training set\"/>"
			+ "<connect from_op=\"Learn\" from_port=\"model\" to_port=\"model\"/>%s</process></operator>";

	/**
	 * y is set as label so the default model learns it and predictions appear as "prediction(y)".
	 */
	private static ExampleSet labelled(String... rows) {
		ExampleSet set = exampleSet("city$;x;y$", rows);
		set.getAttributes().setLabel(set.getAttributes().get("y"));
		return set;
	}

	/** An operator of the key named Op with the group value parameters (name, type, value, …). */
	private static String operator(String key, String name, String... group) {
		StringBuilder list = new StringBuilder("<list key=\"group_information\">");
		for (int i = 0; i < group.length; i += 3) {
			list.append("<parameter key=\"" + group[i] + "." + group[i + 1] + "\" value=\"" + group[i + 2] + "\"/>");
		}
		return "<operator class=\"toolkit:" + key + "\" name=\"" + name + "\">" + list + "</list></operator>";
	}

	private static String connect(String from, String fromPort, String to, String toPort) {
		return "<connect from_op=\"" + from + "\" from_port=\"" + fromPort + "\" to_op=\"" + to + "\" to_port=\"" + toPort + "\"/>";
	}

	/** Lets the operators work in turn, the plug-in's behind the licence check. */
	private static void work(Process process, String... names) throws Exception {
		// The order of names matters, as each operator reads what earlier ones left on its
		// connected inputs; plug-in operators and chains are worked through doWork(true), built-in
		// ones through plain doWork.
		for (String name : names) {
			Operator op = process.getOperator(name);
			if (op instanceof LicensedOperator) {
				((LicensedOperator) op).doWork(true);
			} else if (op instanceof LicensedOperatorChain) {
				((LicensedOperatorChain) op).doWork(true);
			} else {
				op.doWork();
			}
		}
	}

	/**
	 * Gives null when nothing was delivered to the port, which the last test relies on.
	 */
	private static IOObject out(Process process, String name, String port) {
		return process.getOperator(name).getOutputPorts().getPortByName(port).getRawData();
	}

	/** A Rome and a Paris group, labelled a and mostly c. */
	private static Process groups(String parallel, String innerConnections) throws Exception {
		// innerConnections fills the %s of GROUPS, just before the inner process closes, and the
		// group model is wired into an apply_model operator "Apply".
		Process process = process(String.format(GROUPS, innerConnections) + "<operator class=\"apply_model\" name=\"Apply\"/>"
				+ connect("Group", "model", "Apply", "model"));
		// parallel is passed as the text "true" or "false".
		process.getOperator("Group").setParameter("enable_parallel_execution", parallel);
		// Five rows: two Rome rows labelled a and three Paris rows labelled b, c and c, so the
		// default model predicts a for Rome and c for Paris.
		give(process.getOperator("Group"), "example set", labelled("Rome;1;a", "Paris;2;b", "Rome;3;a", "Paris;4;c", "Paris;5;c"));
		return process;
	}

	@Test
	public void groupProcessingCollectsEachGroupsModelAndResults() throws Exception {
		// The extra connection passes each group's example set, after learning, to output 1.
		Process process = groups("false", "<connect from_op=\"Learn\" from_port=\"example set\" to_port=\"output 1\"/>");
		work(process, "Group");
		// One model per distinct city, so two.
		Assert.assertEquals("Number of indexedModels:2", out(process, "Group", "model").toString().trim());
		// Element 0 holds the two Rome rows, Rome coming first in the data, and element 1 the
		// Paris labels b, c, c.
		IOObjectCollection<?> sets = (IOObjectCollection<?>) out(process, "Group", "output 1");
		Assert.assertEquals("[Rome, Rome]", column((ExampleSet) sets.getElement(0, false), "city").toString());
		Assert.assertEquals("[b, c, c]", column((ExampleSet) sets.getElement(1, false), "y").toString());
	}

	@Test
	public void appliedIndexedModelPredictsByGroupAndMissingWithoutModel() throws Exception {
		Process process = groups("true", "");
		// Oslo has no group model, so its row gets a missing prediction while Rome and Paris get a
		// and c; the confidence column for c is expected missing in every row.
		give(process.getOperator("Apply"), "unlabelled data", exampleSet("city$;x", "Rome;1", "Oslo;2", "Paris;3"));
		work(process, "Group", "Apply");
		ExampleSet labelled = (ExampleSet) out(process, "Apply", "labelled data");
		Assert.assertEquals("[a, ?, c]", column(labelled, "prediction(y)").toString());
		Assert.assertEquals("[?, ?, ?]", column(labelled, "confidence(c)").toString());
	}

	@Test
	public void combinedIndexedModelsHoldAllGroups() throws Exception {
		// Group contributes Rome and Paris and Extend an Oslo entry built from labelledModel, so
		// the combination holds three models.
		Process process = process(String.format(GROUPS, "") + operator("extend_indexed_model", "Extend", "city", "nominal", "Oslo")
				+ "<operator class=\"toolkit:combine_indexed_models\" name=\"Combine\"/>" + connect("Group", "model", "Combine", "indexed_models 1")
				+ connect("Extend", "indexed_model", "Combine", "indexed_models 2"));
		give(process.getOperator("Group"), "example set", labelled("Rome;1;a", "Paris;2;b"));
		give(process.getOperator("Extend"), "model", labelledModel());
		work(process, "Group", "Extend", "Combine");
		Assert.assertEquals("Number of indexedModels:3", out(process, "Combine", "indexed_model").toString().trim());
	}

	@Test
	public void combiningModelsOfOtherIndexColumnsFails() throws Exception {
		// A indexes by city alone and B by city and x, so their index columns differ.
		Process process = process(operator("extend_indexed_model", "A", "city", "nominal", "Oslo")
				+ operator("extend_indexed_model", "B", "city", "nominal", "Oslo", "x", "numerical", "2")
				+ "<operator class=\"toolkit:combine_indexed_models\" name=\"Combine\"/>" + connect("A", "indexed_model", "Combine", "indexed_models 1")
				+ connect("B", "indexed_model", "Combine", "indexed_models 2"));
		give(process.getOperator("A"), "model", labelledModel());
		give(process.getOperator("B"), "model", labelledModel());
		// A and B are worked outside the try, so only a failure of Combine can satisfy the catch.
		work(process, "A", "B");
		try {
			work(process, "Combine");
			Assert.fail("the models have different index columns");
		} catch (UserError e) {
			// The check is on the error identifier, not on the message text.
			Assert.assertEquals("toolkit.incompatible_indexed_models", e.getErrorIdentifier());
		}
	}

	/** The default model of a set labelled z. */
	private static IOObject labelledModel() throws Exception {
		// A single Oslo row labelled z, so the learnt default model predicts z.
		Process process = process("<operator class=\"default_model\" name=\"Learn\"/>");
		give(process.getOperator("Learn"), "training set", labelled("Oslo;1;z"));
		work(process, "Learn");
		return out(process, "Learn", "model");
	}

	@Test
	public void extendedIndexedModelPredictsForTheNewGroup() throws Exception {
		Process process = process(operator("extend_indexed_model", "Extend", "city", "nominal", "Oslo") + "<operator class=\"apply_model\" name=\"Apply\"/>"
				+ connect("Extend", "indexed_model", "Apply", "model"));
		give(process.getOperator("Extend"), "model", labelledModel());
		give(process.getOperator("Apply"), "unlabelled data", exampleSet("city$;x", "Oslo;1", "Rome;2"));
		work(process, "Extend", "Apply");
		// Oslo finds the extended model and gets z; Rome has no entry and stays missing.
		Assert.assertEquals("[z, ?]", column((ExampleSet) out(process, "Apply", "labelled data"), "prediction(y)").toString());
	}

	@Test
	public void indexedCollectionsAreExtendedCombinedAndSelectedFrom() throws Exception {
		// Two collections, each holding one example set under a city and year index, are combined,
		// and Select then picks the entry indexed Oslo and 2020.
		Process process = process(operator("extend_indexed_ioobjects", "Oslo", "city", "nominal", "Oslo", "year", "numerical", "2020")
				+ operator("extend_indexed_ioobjects", "Rome", "city", "nominal", "Rome", "year", "numerical", "2021")
				+ "<operator class=\"toolkit:combine_indexed_ioobjects\" name=\"Combine\"/>"
				+ operator("select_indexed_ioobject", "Select", "city", "nominal", "Oslo", "year", "numerical", "2020")
				+ connect("Oslo", "indexedIoobject", "Combine", "IndexedIOObjects 1") + connect("Rome", "indexedIoobject", "Combine", "IndexedIOObjects 2")
				+ connect("Combine", "result", "Select", "indexedIOObject"));
		give(process.getOperator("Oslo"), "ioobject", exampleSet("k", "1"));
		give(process.getOperator("Rome"), "ioobject", exampleSet("k", "2"));
		work(process, "Oslo", "Rome", "Combine", "Select");
		// The combination holds both entries; the selected set is the one given to "Oslo", with k
		// equal to 1.
		Assert.assertEquals(2, ((IOObjectCollection<?>) out(process, "Combine", "result")).size());
		Assert.assertEquals("[1]", column((ExampleSet) out(process, "Select", "ioobject"), "k").toString());
	}

	@Test
	public void extendingAnIndexedCollectionLeavesItsInputAsItWas() throws Exception {
		// Oslo's output feeds Rome's indexed_ioobject input, so Rome extends the collection Oslo
		// built.
		Process process = process(operator("extend_indexed_ioobjects", "Oslo", "city", "nominal", "Oslo")
				+ operator("extend_indexed_ioobjects", "Rome", "city", "nominal", "Rome") + connect("Oslo", "indexedIoobject", "Rome", "indexed_ioobject"));
		give(process.getOperator("Oslo"), "ioobject", exampleSet("k", "1"));
		give(process.getOperator("Rome"), "ioobject", exampleSet("k", "2"));
		work(process, "Oslo", "Rome");
		// Oslo's output must still hold one entry after Rome has added a second, so extending
		// leaves the incoming collection as it was.
		Assert.assertEquals(1, ((IOObjectCollection<?>) out(process, "Oslo", "indexedIoobject")).size());
		Assert.assertEquals(2, ((IOObjectCollection<?>) out(process, "Rome", "indexedIoobject")).size());
	}

	@Test
	public void loopIndexRunsOncePerEntryWithItsIndexMacros() throws Exception {
		// Group's output 1 collects each group's example set, which Loop receives as "indexed
		// object"; inside, x is renamed to x_%{city}, the macro city carrying the index value of
		// the current round's entry.
		Process process = process(String.format(GROUPS, "<connect from_op=\"Learn\" from_port=\"example set\" to_port=\"output 1\"/>")
				+ "<operator class=\"toolkit:loop_index\" name=\"Loop\"><process><operator class=\"toolkit:rename_attributes\" name=\"Rename\">"
				+ "<parameter key=\"old_name\" value=\"x\"/><parameter key=\"new_name\" value=\"x_%{city}\"/></operator>"
				+ "<connect from_port=\"object\" to_op=\"Rename\" to_port=\"example set input\"/>"
				+ "<connect from_op=\"Rename\" from_port=\"example set output\" to_port=\"output 1\"/></process></operator>"
				+ connect("Group", "output 1", "Loop", "indexed object") + "<connect from_op=\"Loop\" from_port=\"output 1\" to_port=\"result 1\"/>");
		give(process.getOperator("Group"), "example set", labelled("Rome;1;a", "Paris;2;b"));
		work(process, "Group", "Loop");
		StringBuilder names = new StringBuilder();
		// Each output set is checked for an x_Rome or x_Paris column, so the text shows which set
		// carried which index value and in which order: Rome, then Paris, as in the input.
		for (Object set : ((IOObjectCollection<?>) out(process, "Loop", "output 1")).getObjects()) {
			names.append(((ExampleSet) set).getAttributes().getRegular("x_Rome") != null ? "Rome " : "");
			names.append(((ExampleSet) set).getAttributes().getRegular("x_Paris") != null ? "Paris " : "");
		}
		Assert.assertEquals("Rome Paris ", names.toString());
	}

	@Test
	public void groupProcessingDeliversEachResultAtItsOwnPort() throws Exception {
		// Besides output 1, input 1 of the inner process passes straight through to output 2.
		Process process = groups("false", "<connect from_op=\"Learn\" from_port=\"example set\" to_port=\"output 1\"/>"
				+ "<connect from_port=\"input 1\" to_port=\"output 2\"/>");
		// Disconnecting Learn's example set after parsing means nothing is delivered to output 1,
		// so Group's output 1 is expected null.
		process.getOperator("Learn").getOutputPorts().getPortByName("example set").disconnect();
		// One set with k equal to 1 goes to Group's "input 1" and reaches the inner process in
		// every group round.
		give(process.getOperator("Group"), "input 1", exampleSet("k", "1"));
		work(process, "Group");
		Assert.assertNull(out(process, "Group", "output 1"));
		// Two groups, so output 2 collects that set twice and its first k value is "1" both times.
		Assert.assertEquals(Arrays.asList("1", "1"), Arrays.asList(((IOObjectCollection<?>) out(process, "Group", "output 2")).getObjects().stream()
				.map(set -> column((ExampleSet) set, "k").get(0)).toArray()));
	}
}
