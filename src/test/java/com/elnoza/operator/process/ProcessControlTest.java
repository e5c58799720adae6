/*
 * Exercises the toolkit's process-control operators and the classes that run a process inside
 * another process or on a server. Operators come from parsed processes, get their input through
 * their ports and run with doWork(true), while a full process run is shown to be refused with the
 * licence error. SORT_BY_KEY is the shared inner process, stored in the temporary folder for
 * Execute Process and embedded for IncludedProcess. Recorder is a listener that logs started
 * operators and the peak number working at once. The last test builds server contexts by hand to
 * check what nested and delegating contexts pass on.
 */
package com.elnoza.operator.process;

import static com.elnoza.ProcessTests.column;
import static com.elnoza.ProcessTests.data;
import static com.elnoza.ProcessTests.process;

import com.elnoza.operator.LicensedOperator;
import com.elnoza.operator.LicensedOperatorChain;
import com.elnoza.operator.OperatorTests;
import com.elnoza.objects.server.WebAuthenticationObject;
import com.elnoza.process.IncludedProcess;
import com.elnoza.singularity.server.DelegatingProcessContext;
import com.elnoza.singularity.server.ServerProcessContext;
import com.elnoza.repository.RepositoryTests;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rapidminer.Process;
import com.rapidminer.ProcessContext;
import com.rapidminer.ProcessListener;
import com.rapidminer.RapidMiner;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.IOContainer;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;
import com.rapidminer.tools.container.Pair;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Execute Process, Handle Exception, Synchronize and Assert Equality behind the licence check.
 */
public class ProcessControlTest {

	/** Sorts input 1 by the attribute the macro key names, to result 1. */
	public static final String SORT_BY_KEY = "<operator class=\"toolkit:sort\" name=\"Sort\"><parameter key=\"primary_sort_attribute\" value=\"%{key}\"/></operator>"
			+ "<connect from_port=\"input 1\" to_op=\"Sort\" to_port=\"example set input\"/>"
			+ "<connect from_op=\"Sort\" from_port=\"example set output\" to_port=\"result 1\"/>";

	/** Records the operators started in a process and how many worked at once, each for the given time. */
	static class Recorder implements ProcessListener {

		/**
		 * Operator names in start order; a copy-on-write list because listener calls may come from
		 * several threads.
		 */
		final List<String> started = new CopyOnWriteArrayList<>();
		/**
		 * Operators that have started but not yet finished.
		 */
		final AtomicInteger running = new AtomicInteger();
		/**
		 * The highest value that running has reached.
		 */
		final AtomicInteger most = new AtomicInteger();
		/**
		 * How long each start blocks, which widens the window in which overlapping work would
		 * show.
		 */
		private final long millis;

		Recorder(long millis) {
			this.millis = millis;
		}

		@Override
		public void processStarts(Process process) {}

		@Override
		public void processStartedOperator(Process process, Operator op) {
			started.add(op.getName());
			// Raises most to running's new value if that is higher, atomically, so concurrent
			// starts cannot lose a peak.
			most.accumulateAndGet(running.incrementAndGet(), Math::max);
			try {
				// Sleeping keeps the operator counted as running, so a second operator started
				// meanwhile raises the peak to 2.
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				// Restores the interrupt flag, which catching InterruptedException clears.
				Thread.currentThread().interrupt();
			}
		}

		@Override
		public void processFinishedOperator(Process process, Operator op) {
			// Pairs with the increment on start; an operator that starts but never reports
			// finishing keeps the count raised.
			running.decrementAndGet();
		}

		@Override
		public void processEnded(Process process) {}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static ExampleSet people() throws Exception {
		// Two rows in descending age order, so sorting by age puts ann before bob.
		return data("name:polynominal,age:integer", "bob,40", "ann,20");
	}

	private Operator execute(String key) throws Exception {
		// Stores SORT_BY_KEY as inner in the temporary folder, which Execute loads from
		// //Files/inner. The key argument becomes the macro key, the attribute the inner Sort
		// uses.
		RepositoryTests.storedProcess(folder.getRoot(), "inner", SORT_BY_KEY);
		Process process = process("<operator class=\"toolkit:execute_process\" name=\"Execute\"><parameter key=\"process_location\" value=\"//Files/inner\"/>"
				+ "<list key=\"macros\"><parameter key=\"key\" value=\"" + key + "\"/></list></operator>"
				+ "<connect from_port=\"input 1\" to_op=\"Execute\" to_port=\"input 1\"/><connect from_op=\"Execute\" from_port=\"output 1\" to_port=\"result 1\"/>");
		Operator execute = process.getOperator("Execute");
		// Execute's input is filled directly, since the tests call doWork rather than running the
		// process.
		execute.getInputPorts().getPortByName("input 1").receive(people());
		return execute;
	}

	@Test
	public void executeProcessRunsTheStoredProcessOnItsInputsWithItsMacros() throws Exception {
		Operator execute = execute("age");
		// A full process run is refused with the licence error.
		UserError refusal = Assert.assertThrows(UserError.class, () -> execute.getProcess().run(new IOContainer(people())));
		Assert.assertEquals("toolkit.license_exceeded_functionality", refusal.getErrorIdentifier());
		// People is delivered again before the direct call.
		execute.getInputPorts().getPortByName("input 1").receive(people());
		((LicensedOperator) execute).doWork(true);
		// Sorted by age, ann (20) comes before bob (40).
		Assert.assertEquals(List.of("ann", "bob"), column((ExampleSet) execute.getOutputPorts().getPortByName("output 1").getRawData(), "name"));
	}

	@Test
	public void executeProcessTellsWhereTheInnerProcessFailedAndItsMacros() throws Exception {
		Operator execute = execute("height");
		// This outer macro must appear in the failure message alongside the macro key that was
		// passed in.
		execute.getProcess().getMacroHandler().addMacro("user", "ann");
		UserError error = Assert.assertThrows(UserError.class, () -> ((LicensedOperator) execute).doWork(true));
		// The message names the failing inner operator and its error, then both macros as
		// name:value, each followed by a comma and a line break, with the outer macro user first.
		Assert.assertEquals("The executed process failed at Sort: Attribute height does not exist. Its macros: user:ann,\nkey:height,\n", error.getMessage());
	}

	@Test
	public void handleExceptionRetriesTryThenRunsCatchOnTheSameInputs() throws Exception {
		// Try sorts by height, which people lacks, so it fails; catch passes input 1 through
		// unchanged. retry is on, and the error type goes to the macro type.
		Process process = process("<operator class=\"toolkit:handle_exception\" name=\"Handle\"><parameter key=\"handle_user_errors\" value=\"true\"/>"
				+ "<parameter key=\"retry\" value=\"true\"/><parameter key=\"macro_for_error_type\" value=\"type\"/><process>"
				+ "<operator class=\"toolkit:sort\" name=\"Sort\"><parameter key=\"primary_sort_attribute\" value=\"height\"/></operator>"
				+ "<connect from_port=\"input 1\" to_op=\"Sort\" to_port=\"example set input\"/>"
				+ "<connect from_op=\"Sort\" from_port=\"example set output\" to_port=\"output 1\"/></process>"
				+ "<process><connect from_port=\"input 1\" to_port=\"output 1\"/></process></operator>");
		Operator handle = process.getOperator("Handle");
		ExampleSet people = people();
		handle.getInputPorts().getPortByName("input 1").receive(people);
		((LicensedOperatorChain) handle).doWork(true);
		// The catch path delivers the very object that was handed in.
		Assert.assertSame(people, handle.getOutputPorts().getPortByName("output 1").getRawData());
		// Sort is applied three times across the tries of the first call.
		Assert.assertEquals(3, process.getOperator("Sort").getApplyCount());
		// The error message lands in the macro exception, which no parameter here names.
		Assert.assertEquals("Attribute height does not exist.", process.getMacroHandler().getMacro("exception"));
		Assert.assertEquals(UserError.class.getName(), process.getMacroHandler().getMacro("type"));
		// user errors pass unhandled when so set
		handle.setParameter("handle_user_errors", "false");
		// With user errors not handled, the error escapes the operator.
		Assert.assertThrows(UserError.class, () -> ((LicensedOperatorChain) handle).doWork(true));
		// Only one more application, so the unhandled error is not retried.
		Assert.assertEquals(4, process.getOperator("Sort").getApplyCount());
	}

	@Test
	public void synchronizeNeverRunsItsSubprocessTwiceAtOnce() throws Exception {
		File file = folder.newFile("sync.rmp");
		Files.writeString(file.toPath(), "<process version=\"9.10\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"toolkit:synchronize\" name=\"Sync\"><process><operator class=\"toolkit:generate_empty_dataset\" name=\"Empty\"/>"
				+ "<connect from_op=\"Empty\" from_port=\"example set output\" to_port=\"output 1\"/></process></operator></process></operator></process>");
		RapidMiner.init();
		Process process = new Process(file);
		// 200 ms per started operator gives the two calls below time to overlap if Sync allowed
		// it.
		Recorder recorder = new Recorder(200);
		process.getRootOperator().addProcessListener(recorder);
		LicensedOperatorChain sync = (LicensedOperatorChain) process.getOperator("Sync");
		// A second thread calls doWork on the same Sync while the main thread does the same.
		Thread other = new Thread(() -> {
			try {
				sync.doWork(true);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		other.start();
		sync.doWork(true);
		// Waits for the other call, so both runs are over before the counts are read.
		other.join();
		// A peak of 1 shows the two subprocess runs never worked at once.
		Assert.assertEquals(1, recorder.most.get());
		// Yet both calls did run Empty, once each.
		Assert.assertEquals(2, process.getOperator("Empty").getApplyCount());
		Assert.assertNotNull(sync.getOutputPorts().getPortByName("output 1").getRawData());
	}

	@Test
	public void assertEqualityComparesExampleSetsValueByValue() throws Exception {
		Operator assertion = OperatorTests.operator("toolkit:assert_equality");
		// Both sets hold the same values, including a missing age in the second row, so this
		// comparison passes.
		assertion.getInputPorts().getPortByName("object").receive(data("name:polynominal,age:integer", "bob,40", "ann,?"));
		assertion.getInputPorts().getPortByName("compare to object").receive(data("name:polynominal,age:integer", "bob,40", "ann,?"));
		((LicensedOperator) assertion).doWork(true);
		// Only the second row's age changes, from missing to 21.
		assertion.getInputPorts().getPortByName("compare to object").receive(data("name:polynominal,age:integer", "bob,40", "ann,21"));
		UserError error = Assert.assertThrows(UserError.class, () -> ((LicensedOperator) assertion).doWork(true));
		// Rows are counted from 1 in the message, so the second row is row 2.
		Assert.assertEquals("The example sets differ in attribute age of row 2.", error.getMessage());
	}

	@Test
	public void includedProcessRunsWithTheMacrosOfTheOperatorsProcessAndReportsToIt() throws Exception {
		// Host only gives the included process an operator to attach to; the parent is never run.
		Process parent = process("<operator class=\"toolkit:sort\" name=\"Host\"/>");
		Recorder recorder = new Recorder(0);
		parent.getRootOperator().addProcessListener(recorder);
		// The included process carries its own macro key=age in its context, which its Sort uses.
		IncludedProcess included = new IncludedProcess("<process version=\"9.10\"><context><macros><macro><key>key</key><value>age</value></macro></macros></context>"
				+ "<operator class=\"process\" name=\"Process\"><process>" + SORT_BY_KEY + "</process></operator></process>", parent.getOperator("Host"));
		IOContainer result = included.runIncluded(new IOContainer(people()), 0);
		// Sorting by the included macro puts ann first.
		Assert.assertEquals(List.of("ann", "bob"), column((ExampleSet) result.getElementAt(0), "name"));
		// The included context's macro ends up in the parent's macro handler.
		Assert.assertEquals("age", parent.getMacroHandler().getMacro("key"));
		// The parent's listener sees the included root Process and its Sort start, so the included
		// process reports to the parent.
		Assert.assertEquals(List.of("Process", "Sort"), recorder.started);
		// Both share one IO object cache instance.
		Assert.assertSame(parent.getIOObjectCache(), included.getIOObjectCache());
	}

	@Test
	public void serverContextsCarryTheRequestIntoNestedProcessesAndDelegateToTheParent() throws Exception {
		ProcessContext request = new ProcessContext();
		request.setMacros(List.of(new Pair<>("user", "ann")));
		WebAuthenticationObject user = new WebAuthenticationObject("ann", Set.of("admin"), true);
		List<IOObject> written = new ArrayList<>();
		// The outer server context holds the request context, the authenticated user, a session id
		// and a sink that collects streamed results.
		ServerProcessContext server = new ServerProcessContext(request, user, "session 1", written::add);
		ServerProcessContext nested = new ServerProcessContext(server, new ProcessContext());
		// Streaming from the nested context reaches the outer sink, which then holds one object.
		nested.streamResultBatch(people());
		Assert.assertEquals(1, written.size());
		// The user and session id come from the outer context.
		Assert.assertSame(user, nested.getAuthenticationObject());
		Assert.assertEquals("session 1", nested.getSessionId());
		ObjectMapper json = new ObjectMapper();
		// A JSON round trip keeps the name and roles, as the toString shows.
		Assert.assertEquals("User 'ann' with roles: [admin]", json.readValue(json.writeValueAsString(user), WebAuthenticationObject.class).toString());

		Process parent = process("");
		parent.setContext(server);
		ProcessContext child = new ProcessContext();
		child.setMacros(List.of(new Pair<>("user", "bob"), new Pair<>("role", "guest")));
		// Constructing the delegating context already changes the parent's macros.
		DelegatingProcessContext delegating = new DelegatingProcessContext(parent, child);
		// The child's user bob does not show up in the parent, which has no user macro at all,
		// while role arrives as guest.
		Assert.assertNull(parent.getMacroHandler().getMacro("user"));
		Assert.assertEquals("guest", parent.getMacroHandler().getMacro("role"));
		// An output location set through the delegating context is recorded in the server context.
		delegating.setOutputRepositoryLocation(0, "//Files/out");
		Assert.assertEquals(List.of("//Files/out"), server.getOutputRepositoryLocations());
	}
}
