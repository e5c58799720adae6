// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer;

import com.rapidminer.example.ExampleSet;
import com.rapidminer.gui.tools.VersionNumber;
import com.rapidminer.operator.IOObjectCollection;
import com.rapidminer.operator.ModelApplier;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.io.RetrieveOperator;
import com.rapidminer.operator.io.StoreOperator;
import com.rapidminer.operator.nio.CSVExampleSource;
import com.rapidminer.operator.nio.file.OpenFileOperator;
import com.rapidminer.operator.learner.lazy.DefaultLearner;
import com.rapidminer.operator.performance.PerformanceEvaluator;
import com.rapidminer.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;
import com.rapidminer.repository.RepositoryManager;
import com.rapidminer.tools.OperatorService;
import com.rapidminer.tools.plugin.Plugin;

/**
 * The host's start-up: registers its own operators and IO objects, then starts the plug-ins.
 */
public class RapidMiner {

	/** How the host runs. */
	public enum ExecutionMode {
		UNKNOWN(true), COMMAND_LINE(true), TEST(true), APPSERVER(true), UI(false);

		private final boolean headless;

		ExecutionMode(boolean headless) {
			this.headless = headless;
		}

		public boolean isHeadless() {
			return headless;
		}
	}

	private static ExecutionMode executionMode = ExecutionMode.COMMAND_LINE;
	private static boolean initialized;

	public static ExecutionMode getExecutionMode() {
		return executionMode;
	}

	public static void setExecutionMode(ExecutionMode mode) {
		executionMode = mode;
	}

	/**
	 * This stub always reports the fixed version 9.10.0, unlike the host, which reports the
	 * version it is actually running as.
	 */
	public static VersionNumber getVersion() {
		return new VersionNumber(9, 10, 0);
	}

	/**
	 * Starts the host once: its operators, IO objects, the plug-ins, and the repositories the
	 * settings list.
	 */
	public static synchronized void init() {
		if (initialized) {
			return;
		}
		initialized = true;
		// Only these seven operators and two IO object classes are registered here, unlike the
		// host, which loads its full set of operators.
		OperatorService.registerOperator(new OperatorDescription("read_csv", CSVExampleSource.class, "Read CSV"));
		OperatorService.registerOperator(new OperatorDescription("open_file", OpenFileOperator.class, "Open File"));
		OperatorService.registerOperator(new OperatorDescription("retrieve", RetrieveOperator.class, "Retrieve"));
		OperatorService.registerOperator(new OperatorDescription("store", StoreOperator.class, "Store"));
		OperatorService.registerOperator(new OperatorDescription("default_model", DefaultLearner.class, "Default Model"));
		OperatorService.registerOperator(new OperatorDescription("apply_model", ModelApplier.class, "Apply Model"));
		OperatorService.registerOperator(new OperatorDescription("performance", PerformanceEvaluator.class, "Performance"));
		OperatorService.registerIOObjectClass("ExampleSet", ExampleSet.class);
		OperatorService.registerIOObjectClass("Collection", IOObjectCollection.class);
		ConcurrencyExecutionServiceProvider.INSTANCE.initialize();
		Plugin.initAll();
		RepositoryManager.getInstance(null).mountRepositories();
	}
}
