/*
 * Runs the plug-in's loop operators, each built into a small process around a single loop "Loop",
 * on example sets, files and repository entries made here. run feeds the inputs to Loop's ports,
 * works it through doWork(true) and renders every object collected at output 1 as text; runBoth
 * does this sequentially and then in parallel on the same process and insists both texts are
 * equal. The time window tests also pass a set through the loop ports each round with LOOP_ROUND
 * and read the macros it leaves in the process.
 */
package com.elnoza.operator.loops;

import com.elnoza.operator.LicensedOperatorChain;
import com.elnoza.repository.RepositoryTests;
import com.elnoza.tools.ExampleSetCreator;
import com.rapidminer.Process;
import com.rapidminer.ProcessRunner;
import com.rapidminer.RapidMiner;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.IOObjectCollection;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.repository.RepositoryLocation;
import com.rapidminer.repository.RepositoryManager;
import com.rapidminer.tools.Ontology;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each loop behind the licence check, sequentially and in parallel, on data made here.
 */
public class LoopOperatorsTest {

	@BeforeClass
	public static void init() {
		// Initialises RapidMiner once for the class before any process is parsed.
		RapidMiner.init();
	}

	/** A process whose only operator is the loop "Loop", its output 1 at the results. */
	private static Process process(String key, String parameters, String inner) throws Exception {
		// The loop sits inside the root operator with its output 1 wired to result 1; parameters
		// and inner are inserted verbatim, so they must be well-formed XML fragments.
		return new Process("<process><operator class=\"process\"><process><operator class=\"" + key + "\" name=\"Loop\">" + parameters + "<process>"
				+ inner + "</process></operator><connect from_op=\"Loop\" from_port=\"output 1\" to_port=\"result 1\"/></process></operator></process>");
	}

	private static String parameter(String key, String value) {
		return "<parameter key=\"" + key + "\" value=\"" + value + "\"/>";
	}

	private static String connect(String fromOperator, String fromPort, String toOperator, String toPort) {
		// A null operator leaves out from_op or to_op, which connects to a port of the enclosing
		// inner process: connect(null, "input 1", "R", "example set input") wires the loop's inner
		// "input 1" to R.
		return "<connect " + (fromOperator == null ? "" : "from_op=\"" + fromOperator + "\" ") + "from_port=\"" + fromPort + "\" "
				+ (toOperator == null ? "" : "to_op=\"" + toOperator + "\" ") + "to_port=\"" + toPort + "\"/>";
	}

	/** Rows of cells: Strings for nominal, Dates and numbers. */
	private static ExampleSet data(String[] names, int[] types, Object... cells) {
		// Cells fill rows in order, the column given by position modulo the number of names; with
		// names x, g the cells 1, "a", 2, "b" give the rows (1, a) and (2, b). A row is committed
		// after its last column, so trailing cells of an incomplete row are never committed.
		ExampleSetCreator creator = new ExampleSetCreator(names, types);
		for (int i = 0; i < cells.length; i++) {
			String name = names[i % names.length];
			if (cells[i] instanceof String) {
				creator.setValue(name, (String) cells[i]);
			} else if (cells[i] instanceof Date) {
				creator.setValue(name, (Date) cells[i]);
			} else {
				// Any other cell must be a Number and is stored as a double, so ints like 1 fit
				// real columns; anything else throws ClassCastException.
				creator.setValue(name, ((Number) cells[i]).doubleValue());
			}
			if (i % names.length == names.length - 1) {
				creator.commit();
			}
		}
		return creator.finish();
	}

	private static Date time(String hourAndMinute) throws Exception {
		// Times fall on one fixed day in the JVM's default time zone, the same day the window
		// parameters use.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-01 " + hourAndMinute);
	}

	/** Runs the loop with the inputs (port name, object, …) and gives the objects collected at output 1 as text. */
	private static String run(Process process, boolean parallel, Object... inputs) throws OperatorException {
		Operator loop = process.getOperator("Loop");
		// The flag is set before each run, so runBoth can reuse one process for both modes.
		loop.setParameter("enable_parallel_execution", String.valueOf(parallel));
		for (int i = 0; i < inputs.length; i += 2) {
			// Inputs come in pairs of port name and object and are put on Loop's ports again at
			// every call.
			loop.getInputPorts().getPortByName((String) inputs[i]).receive((IOObject) inputs[i + 1]);
		}
		((LicensedOperatorChain) loop).doWork(true);
		StringBuilder text = new StringBuilder();
		// Each collected object is formatted and followed by "|", so the text ends in "|" and an
		// empty collection gives "".
		for (IOObject object : ((IOObjectCollection<?>) loop.getOutputPorts().getPortByName("output 1").getRawData()).getObjects()) {
			text.append(ProcessRunner.format(object)).append('|');
		}
		return text.toString();
	}

	/** Runs sequentially and in parallel, checks both give the same and returns that. */
	private static String runBoth(Process process, Object... inputs) throws OperatorException {
		// The sequential text is what tests compare; the parallel one only has to match it,
		// including the order of collected objects.
		String sequential = run(process, false, inputs);
		Assert.assertEquals(sequential, run(process, true, inputs));
		return sequential;
	}

	/**
	 * Column names and types for data: x real, g nominal.
	 */
	private static final String[] XG = { "x", "g" };
	private static final int[] REAL_NOMINAL = { Ontology.REAL, Ontology.NOMINAL };

	@Test
	public void loopRunsEachIterationWithItsMacro() throws Exception {
		Process process = process("toolkit:loop", parameter("number_of_iterations", "3") + parameter("iteration_macro", "i")
				+ parameter("start_counting_with", "1"),
				"<operator class=\"toolkit:rename_attributes\" name=\"R\">" + parameter("old_name", "x") + parameter("new_name", "x%{i}") + "</operator>"
						+ connect(null, "input 1", "R", "example set input") + connect("R", "example set output", null, "output 1"));
		// Three rounds with i counting 1, 2, 3 rename x in the same one-row input to x1, x2 and
		// x3.
		Assert.assertEquals("g\tx1\na\t1\n|g\tx2\na\t1\n|g\tx3\na\t1\n|", runBoth(process, "input 1", data(XG, REAL_NOMINAL, 1, "a")));
	}

	@Test
	public void loopBatchesKeepsGroupsTogether() throws Exception {
		// Batches of two rows are cut by g while keeping each group whole.
		Process process = process("toolkit:loop_batches", parameter("batch_size", "2") + parameter("keep_groups_together", "true")
				+ parameter("attribute_filter_type", "single") + parameter("attribute", "g"), connect(null, "batch of example set", null, "output 1"));
		String batches = runBoth(process, "example set", data(XG, REAL_NOMINAL, 1, "a", 2, "b", 3, "a", 4, "b", 5, "b", 6, "c"));
		// Rows a: 1, 3, b: 2, 4, 5 and c: 6 give three batches, the b batch holding three rows
		// though batch_size is 2, because its group is not split.
		Assert.assertEquals("g\tx\na\t1\na\t3\n|g\tx\nb\t2\nb\t4\nb\t5\n|g\tx\nc\t6\n|", batches);
	}

	@Test
	public void loopGroupsSetsGroupMacros() throws Exception {
		Process process = process("toolkit:loop_groups", parameter("attribute_filter_type", "single") + parameter("attribute", "g"),
				"<operator class=\"toolkit:rename_attributes\" name=\"R\">" + parameter("old_name", "x") + parameter("new_name", "x_%{g}") + "</operator>"
						+ connect(null, "batch of example set", "R", "example set input") + connect("R", "example set output", null, "output 1"));
		String groups = runBoth(process, "example set", data(XG, REAL_NOMINAL, 1, "b", 2, "a", 3, "b"));
		// Each group's x is renamed by its value of g; group a comes first although the first row
		// is b, and group b keeps rows 1 and 3.
		Assert.assertEquals("g\tx_a\na\t2\n|g\tx_b\nb\t1\nb\t3\n|", groups);
	}

	@Test
	public void loopFilesReadsTheMatchingFiles() throws Exception {
		File folder = Files.createTempDirectory("loop").toFile();
		Files.writeString(new File(folder, "a.csv").toPath(), "v\n1\n");
		Files.writeString(new File(folder, "b.csv").toPath(), "v\n2\n");
		Files.writeString(new File(folder, "c.txt").toPath(), "v\n3\n");
		// Only a.csv and b.csv pass "**.csv"; each round reads the file named by macro file and
		// renames v to that name plus %{a}, R's execution count, which numbers the rounds.
		Process process = process("toolkit:loop_files", parameter("directory", folder.getPath()) + parameter("filter_by_glob", "**.csv")
				+ parameter("enable_macros", "true") + parameter("macro_for_file_name", "file"),
				"<operator class=\"read_csv\" name=\"Read\">" + parameter("csv_file", folder.getPath() + "/%{file}") + "</operator>"
						+ "<operator class=\"toolkit:rename_attributes\" name=\"R\">" + parameter("old_name", "v") + parameter("new_name", "%{file} run %{a}")
						+ "</operator>" + connect("Read", "output", "R", "example set input") + connect("R", "example set output", null, "output 1"));
		String files = runBoth(process);
		// The order of visited files is not fixed, so the pattern accepts a.csv then b.csv or the
		// reverse, as long as the round numbers run 1 then 2.
		Assert.assertTrue(files, files.matches("a.csv run 1\n1\n\\|b.csv run 2\n2\n\\||b.csv run 1\n2\n\\|a.csv run 2\n1\n\\|"));
	}

	@Test
	public void loopRepositoryVisitsTheFilteredEntries() throws Exception {
		File folder = Files.createTempDirectory("repository").toFile();
		// The folder gets a plain text file and a process file beside the sets stored below, and
		// "sub" is created so data/sub/b can be stored there.
		Files.createDirectories(new File(folder, "data/sub").toPath());
		Files.writeString(new File(folder, "data/a.txt").toPath(), "text");
		Files.writeString(new File(folder, "data/a_job.rmp").toPath(), "<process/>");
		RepositoryTests.mount("Files", "filesystem", folder.getPath());
		// Pairs of entry path and the x value of the one-row set stored there.
		Object[] sets = { "data/a", 1, "data/c", 2, "data/sub/b", 3, "other/a", 4 };
		for (int i = 0; i < sets.length; i += 2) {
			RepositoryManager.getInstance(null).store(data(XG, REAL_NOMINAL, sets[i + 1], "s"), new RepositoryLocation("//Files/" + sets[i]), null, null);
		}
		Process process = process("toolkit:loop_repository", parameter("repository_folder", "//Files") + parameter("filter_for_entry_name", "[ab].*")
				+ parameter("filter_for_entry_path", "//Files/data/.*") + parameter("include_processes", "false"),
				connect(null, "repository entry", null, "output 1"));
		// data/a (x 1), the text file data/a.txt and data/sub/b (x 3) pass; data/c fails the name
		// filter, other/a the path filter, and a_job.rmp is left out because processes are
		// excluded.
		Assert.assertEquals("g\tx\ns\t1\n|File //Files/data/a.txt|g\tx\ns\t3\n|", runBoth(process));
	}

	/** Passes loop 1 round, counting its examples in macro l; fails if the loop port gives nothing. */
	private static final String LOOP_ROUND = "<operator class=\"toolkit:extract_macro\" name=\"L\">" + parameter("macro", "l") + "</operator>"
			+ connect(null, "loop 1", "L", "example set") + connect("L", "example set", null, "loop 1");

	private static final String[] T = { "t" };
	private static final int[] DATE = { Ontology.DATE_TIME };

	/**
	 * Start and end of the slide range are times on the fixed day with seconds added; every and
	 * width are given as amount.UNIT, such as "2.MINUTES".
	 */
	private static String windows(String from, String until, String every, String width) {
		return parameter("slide_window_start_from", "2024-03-01 " + from + ":00") + parameter("slide_window_start_until", "2024-03-01 " + until + ":00")
				+ parameter("window_start_every", every) + parameter("window_width", width);
	}

	@Test
	public void loopTimeWindowsCutsWindowsAndFeedsTheLoopPorts() throws Exception {
		// Windows start at 10:00, 10:02 and 10:04, the last start not after 10:05, each two
		// minutes wide; the start macro, formatted HH:mm, becomes the name of the timestamp
		// column.
		Process process = process("toolkit:loop_time_windows", windows("10:00", "10:05", "2.MINUTES", "2.MINUTES") + parameter("timestamp_attribute", "t")
				+ parameter("window_start_macro_name", "start") + parameter("date_format", "HH:mm"),
				"<operator class=\"toolkit:rename_attributes\" name=\"R\">" + parameter("old_name", "t") + parameter("new_name", "%{start}") + "</operator>"
						+ connect(null, "window of example set", "R", "example set input") + connect("R", "example set output", null, "output 1")
						+ LOOP_ROUND);
		// Timestamps out of order: 10:05, 10:00, 10:01 and 10:02.
		ExampleSet set = data(T, DATE, time("10:05"), time("10:00"), time("10:01"), time("10:02"));
		String windows = runBoth(process, "example set", set, "input 1", data(XG, REAL_NOMINAL, 1, "a"));
		// Window 10:00 takes 10:00 and 10:01 but not 10:02, so a window excludes its end; 10:02
		// takes 10:02, and 10:04 takes 10:05.
		Assert.assertEquals("10:00\n2024-03-01 10:00:00\n2024-03-01 10:01:00\n|10:02\n2024-03-01 10:02:00\n|10:04\n2024-03-01 10:05:00\n|", windows);
		// The one-row set from input 1 goes round the loop ports in every window, so macro l is 1
		// and stays set in the process afterwards.
		Assert.assertEquals("1", process.getMacroHandler().getMacro("l"));
	}

	@Test
	public void loopTimeWindowsByIntervalCutsOverlappingWindows() throws Exception {
		// Starts from 10:00 up to and including 10:06 give four two-minute windows over the
		// intervals 10:00 to 10:03, 10:02 to 10:05 and 10:06 to 10:07.
		Process process = process("toolkit:loop_time_windows_by_interval", windows("10:00", "10:06", "2.MINUTES", "2.MINUTES")
				+ parameter("interval_start_attribute", "s") + parameter("interval_end_attribute", "e") + parameter("window_start_macro_name", "start")
				+ parameter("window_end_macro_name", "end"),
				"<operator class=\"toolkit:extract_macro\" name=\"M\">" + parameter("macro", "n") + "</operator>"
						+ connect(null, "window of example set", "M", "example set") + connect("M", "example set", null, "output 1")
						+ LOOP_ROUND);
		ExampleSet set = data(new String[] { "s", "e" }, new int[] { Ontology.DATE_TIME, Ontology.DATE_TIME }, time("10:00"), time("10:03"),
				time("10:02"), time("10:05"), time("10:06"), time("10:07"));
		String windows = runBoth(process, "example set", set, "input 1", data(XG, REAL_NOMINAL, 1, "a"));
		// Splitting drops the trailing empty piece, so the count is the number of windows: 10:00
		// holds the first interval, 10:02 the first two, 10:04 the second and 10:06 the third; an
		// interval starting at a window's end stays out.
		Assert.assertEquals(4, windows.split("\\|").length);
		// Each window adds an Overlap column after s and e, and the first window's first row is
		// the first interval.
		Assert.assertTrue(windows, windows.startsWith("s\te\tOverlap\n2024-03-01 10:00:00\t2024-03-01 10:03:00\t"));
		Assert.assertEquals("1", process.getMacroHandler().getMacro("l"));
	}

	@Test
	public void loopTimeWindowsByIntervalGivesEachWindowItsOwnOverlap() throws Exception {
		// Windows start at 08:00, 08:10, 08:20 and 08:30 and are 15 minutes wide; window macros
		// are switched off, so no macro names are needed.
		Process process = process("toolkit:loop_time_windows_by_interval", windows("08:00", "08:30", "10.MINUTES", "15.MINUTES")
				+ parameter("interval_start_attribute", "s") + parameter("interval_end_attribute", "e") + parameter("define_window_macros", "false"),
				connect(null, "window of example set", null, "output 1"));
		// Intervals 08:00 to 08:20, 08:05 to 08:06, 08:14:59 to 08:31 (961 seconds) and 08:15 to
		// 08:16.
		ExampleSet set = data(new String[] { "s", "e" }, new int[] { Ontology.DATE_TIME, Ontology.DATE_TIME }, time("08:00"), time("08:20"),
				time("08:05"), time("08:06"), new Date(time("08:14").getTime() + 59000), time("08:31"), time("08:15"), time("08:16"));
		// the overlap column of each window, rows in order of their interval ends
		String overlaps = runBoth(process, "example set", set).replaceAll("[^|\n]*\t", "");
		// Overlap is the share of an interval's length inside the window: window 08:00 to 08:15
		// holds 08:05 to 08:06 whole, 15 of 20 minutes of the first interval (0.75) and 1 of 961
		// seconds of the long one, and leaves out the interval starting at 08:15. Window 08:20
		// keeps the interval ending at 08:20 with overlap 0 beside 660 of 961 seconds; window
		// 08:30 holds 60 of 961 seconds.
		Assert.assertEquals("Overlap\n1\n0.75\n0.001040582726326743\n|Overlap\n1\n0.5\n0.6253902185223725\n|Overlap\n0\n0.6867845993756504\n|"
				+ "Overlap\n0.062434963579604576\n|", overlaps);
	}

	@Test
	public void unsetWindowMacroNamesAreReportedAsEmpty() throws Exception {
		// One interval row suffices, since only the error is checked.
		ExampleSet set = data(new String[] { "s", "e" }, new int[] { Ontology.DATE_TIME, Ontology.DATE_TIME }, time("08:00"), time("08:20"));
		String byTime = windows("08:00", "08:30", "10.MINUTES", "15.MINUTES") + parameter("timestamp_attribute", "s");
		String byInterval = windows("08:00", "08:30", "10.MINUTES", "15.MINUTES") + parameter("interval_start_attribute", "s")
				+ parameter("interval_end_attribute", "e");
		// the start name unset in both loops, then only the end name unset in the interval loop
		for (Process process : new Process[] { process("toolkit:loop_time_windows", byTime, ""),
				process("toolkit:loop_time_windows_by_interval", byInterval, ""),
				process("toolkit:loop_time_windows_by_interval", byInterval + parameter("window_start_macro_name", "start"), "") }) {
			// Each of the three processes must fail with the same user error, a sequential run
			// being enough.
			try {
				run(process, false, "example set", set);
				Assert.fail();
			} catch (UserError e) {
				Assert.assertEquals("The macro name must not be empty.", e.getMessage());
			}
		}
	}

	@Test
	public void extractMacroFromCollectionSetsItsSize() throws Exception {
		// The operator is built outside any loop and worked through plain doWork.
		Process process = new Process("<process><operator class=\"process\"><process><operator class=\"toolkit:extract_macro_from_collection\" name=\"E\">"
				+ parameter("macro", "n") + "</operator></process></operator></process>");
		Operator operator = process.getOperator("E");
		IOObjectCollection<IOObject> collection = new IOObjectCollection<>();
		collection.add(data(T, DATE, time("10:00")));
		collection.add(data(T, DATE, time("10:01")));
		operator.getInputPorts().getPortByName("collection").receive(collection);
		operator.doWork();
		// The macro holds the collection's size, 2, and the very same collection object passes
		// through to the output port.
		Assert.assertEquals("2", process.getMacroHandler().getMacro("n"));
		Assert.assertSame(collection, operator.getOutputPorts().getPortByName("collection").getRawData());
	}

	@Test
	public void unlicensedBatchLoopEndsInTheLicenceError() throws Exception {
		// An empty batch loop run as a whole process goes through normal execution rather than
		// doWork(true), and the test expects that to fail with an error whose message mentions the
		// licence.
		Process process = process("toolkit:loop_batches", "", "");
		try {
			process.run();
			Assert.fail();
		} catch (OperatorException e) {
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("licence"));
		}
	}
}
