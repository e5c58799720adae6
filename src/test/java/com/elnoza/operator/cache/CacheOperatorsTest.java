/*
 * Tests the toolkit's caching operators. Each test builds a small process from the CACHE template,
 * hands an example set to the Caching chain and runs it through its licensed work method with a
 * licence flag, then checks what Retrieve Cache and Clear Cache deliver or remove. The cache is
 * shared by name across processes, so the tests use distinct cache names to keep their entries
 * apart. init runs once before any test and sets the maximal cache size. The last test stores and
 * removes entries on CacheManager directly, without any operator.
 */
package com.elnoza.operator.cache;

import static com.elnoza.operator.OperatorTests.exampleSet;
import static com.elnoza.operator.OperatorTests.give;
import static com.elnoza.ProcessTests.process;
import static com.elnoza.operator.OperatorTests.values;

import com.elnoza.cache.CacheEntry;
import com.elnoza.cache.CacheEntryKey;
import com.elnoza.cache.CacheManager;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.operator.LicensedOperatorChain;
import com.elnoza.repository.RepositoryTests;
import com.elnoza.tools.ExampleSetCreator;
import com.rapidminer.Process;
import com.rapidminer.RapidMiner;
import com.rapidminer.gui.properties.celleditors.value.ConfigurationWizardValueCellEditor;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeConfiguration;
import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.ParameterService;

import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Caching, Retrieve Cache, Clear Cache and the Clear cache button, behind the licence check, in
 * processes without a repository location, so that they share the cache by name.
 */
public class CacheOperatorsTest {

	/** Caching "Cache" whose subprocess renames score to rating; Retrieve and Clear Cache of its entry. */
	private static final String CACHE = "<operator class=\"toolkit:caching\" name=\"Cache\">%s<process>"
			+ "<operator class=\"toolkit:rename_attributes\" name=\"Rename\"><parameter key=\"old_name\" value=\"score\"/><parameter key=\"new_name\" value=\"rating\"/></operator>"
			+ "<connect from_port=\"input 1\" to_op=\"Rename\" to_port=\"example set input\"/><connect from_op=\"Rename\" from_port=\"example set output\" to_port=\"output 1\"/>"
			+ "<connect from_op=\"Rename\" from_port=\"original\" to_port=\"output 2\"/></process></operator>"
			+ "<operator class=\"toolkit:retrieve_cache\" name=\"Retrieve\"><parameter key=\"cache_name\" value=\"%2$s\"/><parameter key=\"throw_error_on_miss\" value=\"false\"/></operator>"
			+ "<operator class=\"toolkit:clear_cache\" name=\"Clear\"><parameter key=\"cache_name\" value=\"%2$s\"/></operator>"
			+ "<connect from_op=\"Cache\" from_port=\"output 1\" to_port=\"result 1\"/><connect from_op=\"Retrieve\" from_port=\"output 1\" to_port=\"result 2\"/>";

	@BeforeClass
	public static void init() {
		// RapidMiner has to be initialised before any process is parsed or any operator is
		// created.
		RapidMiner.init();
		// read when the cache starts
		ParameterService.setParameterValue("rmx_toolkit.maximal_cache_size", "2");
	}

	/**
	 * Fills the template's first slot with a cache_name parameter for Cache and its second slot
	 * with the same name for Retrieve and Clear, so all three operators address one entry.
	 */
	private static Process cache(String name) throws Exception {
		return process(String.format(CACHE, "<parameter key=\"cache_name\" value=\"" + name + "\"/>", name));
	}

	/** Runs Cache licensed on a set whose score is the value, returning the ratings delivered. */
	private static String runCache(Process process, String score) throws Exception {
		Operator cache = process.getOperator("Cache");
		give(cache, "input 1", exampleSet("score", score));
		((LicensedOperatorChain) cache).doWork(true);
		// Reads output 1, which the subprocess wires from Rename's renamed output; on a hit this
		// gives the ratings stored by an earlier run rather than the new score.
		return values(cache, "output 1", "rating");
	}

	/**
	 * Runs Retrieve Cache licensed with nothing given to it and returns the operator, so callers
	 * can read its ports.
	 */
	private static Operator retrieve(Process process) throws Exception {
		Operator retrieve = process.getOperator("Retrieve");
		((LicensedOperator) retrieve).doWork(true);
		return retrieve;
	}

	@Test
	public void cachingRunsItsSubprocessOnlyOnAMiss() throws Exception {
		// The first run misses and runs Rename, giving rating 1. The second run, with score 2,
		// hits the entry and still returns 1, so Rename's apply count stays at 1.
		Process process = cache("caching");
		Assert.assertEquals("1", runCache(process, "1"));
		Assert.assertEquals("1", runCache(process, "2"));
		Assert.assertEquals(1, process.getOperator("Rename").getApplyCount());
		// a changed subprocess no longer matches the entry's generation hash
		process.getOperator("Rename").setParameter("new_name", "rate");
		// After the parameter change the run misses, so the new score 3 comes back under the new
		// name rate.
		give(process.getOperator("Cache"), "input 1", exampleSet("score", "3"));
		((LicensedOperatorChain) process.getOperator("Cache")).doWork(true);
		Assert.assertEquals("3", values(process.getOperator("Cache"), "output 1", "rate"));
	}

	@Test
	public void cachingIgnoresAnEntryPastItsValidity() throws Exception {
		// With a validity period of zero, the entry from the first run is past its validity after
		// the short sleep, so the second run executes the subprocess again and returns 2 instead
		// of the cached 1.
		Process process = process(String.format(CACHE, "<parameter key=\"cache_name\" value=\"valid\"/><parameter key=\"restrict_validity\" value=\"true\"/>"
				+ "<parameter key=\"validity_period\" value=\"0\"/>", "valid"));
		runCache(process, "1");
		Thread.sleep(5);
		Assert.assertEquals("2", runCache(process, "2"));
	}

	@Test
	public void unlicensedCachingReusesNoEntryOfSeveralObjects() throws Exception {
		// The subprocess delivers two objects, the renamed set and the original set.
		Process process = cache("unlicensed");
		Operator cache = process.getOperator("Cache");
		for (String score : new String[] { "1", "2" }) {
			give(cache, "input 1", exampleSet("score", score));
			((LicensedOperatorChain) cache).doWork(false);
		}
		// Without a licence the second run does not reuse the first run's entry, so its own score
		// 2 comes through.
		Assert.assertEquals("2", values(cache, "output 1", "rating"));
	}

	@Test
	public void retrieveCacheDeliversEveryObjectOfTheEntry() throws Exception {
		Process process = cache("retrieve");
		// The stored entry holds both subprocess outputs, so Retrieve gives the renamed set at
		// output 1 and the original set, still with score, at output 2.
		runCache(process, "4");
		Operator retrieve = retrieve(process);
		Assert.assertEquals("4", values(retrieve, "output 1", "rating"));
		Assert.assertEquals("4", values(retrieve, "output 2", "score"));
	}

	@Test
	public void retrieveCacheFailsOnAMissWhenAsked() throws Exception {
		Process process = cache("missing");
		// Nothing was ever cached under "missing", so with this flag set Retrieve throws a
		// UserError whose identifier is toolkit.cache_miss.
		process.getOperator("Retrieve").setParameter("throw_error_on_miss", "true");
		try {
			retrieve(process);
			Assert.fail();
		} catch (UserError e) {
			Assert.assertEquals("toolkit.cache_miss", e.getErrorIdentifier());
		}
	}

	@Test
	public void retrieveCachePassesItsInputsOnAMissOfANamedProcess() throws Exception {
		// Mounts a filesystem repository on a fresh empty temporary directory, so the caching
		// process named below has no entry.
		RepositoryTests.mount("Empty", "filesystem", Files.createTempDirectory("empty").toString());
		Process process = cache("named");
		process.getOperator("Retrieve").setParameter("caching_process", "//Empty/none");
		give(process.getOperator("Retrieve"), "through 1", exampleSet("score", "8"));
		// On the miss, the set given to through 1 is passed on unchanged with its score of 8.
		Assert.assertEquals("8", values(retrieve(process), "through 1", "score"));
	}

	@Test
	public void clearCacheRemovesTheEntryAndItsMetaData() throws Exception {
		Process process = cache("clear");
		runCache(process, "5");
		((LicensedOperator) process.getOperator("Clear")).doWork(true);
		// After Clear runs, Retrieve finds nothing, so its output port holds no data.
		Assert.assertNull(retrieve(process).getOutputPorts().getPortByName("output 1").getRawData());
		process.checkProcess();
		// checkProcess transforms the metadata again, and Retrieve's output then carries no
		// metadata for the cleared entry either.
		Assert.assertNull(process.getOperator("Retrieve").getOutputPorts().getPortByName("output 1").getMetaData());
	}

	@Test
	public void clearCacheButtonClearsTheEntryOfItsOperator() throws Exception {
		// The first slot is empty, so Cache gets no cache_name parameter, while Retrieve and Clear
		// are given the name Cache.
		Process process = process(String.format(CACHE, "", "Cache"));
		runCache(process, "6");
		for (ParameterType type : process.getOperator("Cache").getParameterTypes()) {
			// Finds the configuration parameter whose wizard creator is a ClearCacheWizard; the
			// cell editor wraps it as a button that is checked by its label and then pressed.
			if (type instanceof ParameterTypeConfiguration && ((ParameterTypeConfiguration) type).getWizardCreator() instanceof ClearCacheWizard) {
				ConfigurationWizardValueCellEditor button = new ConfigurationWizardValueCellEditor((ParameterTypeConfiguration) type);
				Assert.assertEquals("Clear cache", ((JButton) button.getTableCellEditorComponent(null, null, false, 0, 0)).getText());
				button.activate();
			}
		}
		// Score 7 comes back rather than the cached 6, which shows the button removed the entry.
		Assert.assertEquals("7", runCache(process, "7"));
	}

	@Test
	public void theCacheDropsEntriesOnceItOutgrowsItsSize() throws Exception {
		// Builds one real-valued set of 20000 rows, so that each stored entry is large.
		ExampleSetCreator creator = new ExampleSetCreator(new String[] { "x" }, new int[] { Ontology.REAL });
		for (int i = 0; i < 20000; i++) {
			creator.setValue("x", i);
			creator.commit();
		}
		List<IOObject> payload = List.of(creator.finish());
		// Counts entries first, because other tests may have left entries in the shared cache.
		int before = CacheManager.getNumberOfCacheEntries();
		for (int i = 0; i < 8; i++) {
			// All eight keys reuse one payload and differ only in their name.
			CacheManager.store(new CacheEntryKey("", "large " + i, new String[0], new String[0]), new CacheEntry(payload), 0);
		}
		Thread.sleep(1100);
		// the size is checked along with the map's operations, at most once a second
		CacheManager.retrieve(new CacheEntryKey("", "large 0", new String[0], new String[0]));
		// With the maximal size set to 2 in init, some of the eight entries must be gone after the
		// check.
		Assert.assertTrue(CacheManager.getNumberOfCacheEntries() < before + 8);
		for (int i = 0; i < 8; i++) {
			// Removes the keys so that later tests do not see them.
			CacheManager.remove(new CacheEntryKey("", "large " + i, new String[0], new String[0]));
		}
	}
}
