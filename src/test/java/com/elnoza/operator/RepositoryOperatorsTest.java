/*
 * Each test writes its process into a file-system repository under a fresh temporary folder
 * through RepositoryTests.storedProcess, runs it, and then inspects the files or results. Store
 * Result is expected to find its process in a "processes" folder and write versions into a sibling
 * "results" folder. A version-tracking annotation operator can override that path. The generation
 * tests mount the temporary folder as the "Files" repository and store the four example sets the
 * generator reads.
 */
package com.elnoza.operator;

import static com.elnoza.ProcessTests.column;
import static com.elnoza.ProcessTests.data;
import static com.elnoza.ProcessTests.process;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.ProcessObject;
import com.elnoza.operator.annotation.AnnotationOperator;
import com.elnoza.operator.annotation.ProcessAnnotation;
import com.elnoza.operator.annotation.TrackVersionProcessAnnotation;
import com.elnoza.operator.io.StoreResultOperator;
import com.elnoza.repository.RepositoryTests;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.IOContainer;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.Value;
import com.rapidminer.repository.RepositoryLocation;
import com.rapidminer.repository.RepositoryManager;
import com.rapidminer.tools.OperatorService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.IntStream;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Store Result, Open Process and Generate Training Data, in processes stored in a file-system
 * repository.
 */
public class RepositoryOperatorsTest {

	/**
	 * The %s adds further Store Result parameters. With result_name "out", the stored file is
	 * out.ioo.
	 */
	private static final String STORE_RESULT = "<operator class=\"toolkit:store_result\" name=\"Store Result\"><parameter key=\"result_name\" value=\"out\"/>%s</operator>"
			+ "<connect from_port=\"input 1\" to_op=\"Store Result\" to_port=\"input\"/>";

	/**
	 * Asks for 40 users and 4 items from four sets under //Files/sets. The master set goes to
	 * result 1 and the event set to result 2.
	 */
	private static final String GENERATE = "<operator class=\"toolkit:generate_training_data\" name=\"Generate\"><parameter key=\"number_of_users\" value=\"40\"/>"
			+ "<parameter key=\"number_of_items\" value=\"4\"/><parameter key=\"location_data\" value=\"//Files/sets/locations\"/>"
			+ "<parameter key=\"first_name_data\" value=\"//Files/sets/names\"/><parameter key=\"device_data\" value=\"//Files/sets/devices\"/>"
			+ "<parameter key=\"game_data\" value=\"//Files/sets/games\"/></operator>"
			+ "<connect from_op=\"Generate\" from_port=\"master data set\" to_port=\"result 1\"/><connect from_op=\"Generate\" from_port=\"event data set\" to_port=\"result 2\"/>";

	/**
	 * JUnit gives each test a new, empty folder, so the file counts below start from zero.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A version-tracking annotation operator as other plug-ins bring them: it names the result folder. */
	public static class TrackVersion extends AnnotationOperator {

		/**
		 * The value registered under StoreResultOperator.RESULT_PATH is the result folder Store
		 * Result picks up from this operator.
		 */
		public TrackVersion(OperatorDescription description) {
			super(description);
			addValue(new Value(StoreResultOperator.RESULT_PATH) {

				@Override
				public Object getValue() {
					// The test below expects out.ioo in a "tracked" folder directly under the
					// temporary root.
					return "//Files/tracked";
				}
			});
		}

		@Override
		public ProcessAnnotation[] getAnnotations() {
			// Returns a new annotation on each call.
			return new ProcessAnnotation[] { new TrackVersionProcessAnnotation() };
		}

		@Override
		public ProductInformation getProductInformation() {
			// Reports the extension's product information.
			return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
		}
	}

	@Test
	public void storeResultStoresInAVersionFolderBesideTheProcesses() throws Exception {
		// The process lives at project/processes/job. The comment " first " has surrounding spaces
		// on purpose, to see how it appears in the folder name.
		RepositoryTests.storedProcess(folder.getRoot(), "project/processes/job",
				String.format(STORE_RESULT, "<parameter key=\"enable_versioning\" value=\"true\"/><parameter key=\"comment\" value=\" first \"/>"))
				.run(new IOContainer(data("x:integer", "1")));
		// The results land under project/results/job, beside "processes" rather than inside it.
		File[] versions = new File(folder.getRoot(), "project/results/job").listFiles();
		// One run with versioning on creates exactly one version folder.
		Assert.assertEquals(1, versions.length);
		// The folder name is a timestamp followed by " - first", so the spaces around the comment
		// are trimmed.
		Assert.assertTrue(versions[0].getName(), versions[0].getName().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d - first"));
		Assert.assertTrue(new File(versions[0], "out.ioo").isFile());
	}

	@Test
	public void storeResultNeedsAProcessInTheProcessesFolder() throws Exception {
		try {
			// project/job has no "processes" folder in its path, so Store Result refuses to run.
			RepositoryTests.storedProcess(folder.getRoot(), "project/job", String.format(STORE_RESULT, "")).run(new IOContainer(data("x:integer", "1")));
			Assert.fail();
		} catch (UserError e) {
			Assert.assertEquals("toolkit.process_not_in_project_layout", e.getErrorIdentifier());
		}
	}

	@Test
	public void versionTrackingAnnotationNamesTheResultFolder() throws Exception {
		// Registers the test operator under the key test:track_version so that process XML can
		// name it.
		OperatorService.registerOperator(new OperatorDescription("test:track_version", TrackVersion.class, "Track Version"));
		// placed after Store Result, the annotation moves to the front
		RepositoryTests.storedProcess(folder.getRoot(), "project/processes/job", String.format(STORE_RESULT, "") + "<operator class=\"test:track_version\" name=\"Track\"/>")
				.run(new IOContainer(data("x:integer", "1")));
		// The result goes to the annotation's path instead of the project layout.
		Assert.assertTrue(new File(folder.getRoot(), "tracked/out.ioo").isFile());
	}

	@Test
	public void openProcessDeliversTheProcessARelativeLocationNames() throws Exception {
		// An empty process is stored as the target to open.
		RepositoryTests.storedProcess(folder.getRoot(), "project/other/side", "");
		// The location ../other/side is resolved against main's folder project/processes, which
		// gives project/other/side.
		IOContainer results = RepositoryTests.storedProcess(folder.getRoot(), "project/processes/main",
				"<operator class=\"toolkit:open_process\" name=\"Open\"><parameter key=\"process\" value=\"../other/side\"/></operator>"
						+ "<connect from_op=\"Open\" from_port=\"process\" to_port=\"result 1\"/>")
				.run();
		// The delivered object carries the stored .rmp file's XML exactly, read as UTF-8.
		Assert.assertEquals(new String(Files.readAllBytes(new File(folder.getRoot(), "project/other/side.rmp").toPath()), "UTF-8"),
				((ProcessObject) results.getElementAt(0)).getProcessXML());
	}

	@Test
	public void openProcessRefusesAFolder() throws Exception {
		try {
			// ../processes resolves to a folder, not a process, so Open Process fails.
			RepositoryTests.storedProcess(folder.getRoot(), "project/processes/main",
					"<operator class=\"toolkit:open_process\" name=\"Open\"><parameter key=\"process\" value=\"../processes\"/></operator>").run();
			Assert.fail();
		} catch (UserError e) {
			Assert.assertEquals("toolkit.no_process", e.getErrorIdentifier());
		}
	}

	@Test
	public void generatesUsersAndTheirEventsFromFourRepositorySets() throws Exception {
		// Mounts the temporary folder as repository "Files" so that the //Files/sets locations are
		// stored inside it.
		RepositoryTests.mount("Files", "filesystem", folder.getRoot().getPath());
		ExampleSet locations = data("Postalcode:integer,Population:integer,Male:integer", "10115,300,100", "20095,100,60");
		// The header string of data uses ':' between a name and its type, so the name containing
		// "::" is set after the set is built.
		locations.getAttributes().get("Male").setName("Population::Male");
		store("locations", locations);
		store("names", data("FirstName:polynominal,Gender:polynominal", "Anna,female", "Ben,male"));
		store("devices", data("Brand:polynominal,MarketingName:polynominal", "Acme,One"));
		// Builds two games, g0 and g1, published in 2000 and 2001.
		store("games", data("GameID:polynominal,GameTitle:polynominal,Category:polynominal,Published:integer",
				IntStream.range(0, 2).mapToObj(i -> "g" + i + ",Game " + i + ",puzzle," + (2000 + i)).toArray(String[]::new)));
		IOContainer results = process(GENERATE).run();
		ExampleSet users = (ExampleSet) results.getElementAt(0);
		ExampleSet events = (ExampleSet) results.getElementAt(1);
		Assert.assertEquals(40, users.size());
		// Every user's postal code comes from the two stored locations.
		Assert.assertTrue(Arrays.asList("10115", "20095").containsAll(column(users, "PostalCode")));
		Assert.assertTrue(events.size() > 0);
		// Every event refers to a generated user.
		Assert.assertTrue(new HashSet<>(column(users, "UserID")).containsAll(column(events, "UserID")));
		Assert.assertTrue(Arrays.asList("gaming", "offer", "transaction", "deinstallation").containsAll(column(events, "Type")));
	}

	@Test
	public void generatingFailsWithoutItsSets() throws Exception {
		// The repository is mounted but no sets are stored in it.
		RepositoryTests.mount("Files", "filesystem", folder.getRoot().getPath());
		try {
			process(GENERATE).run();
			Assert.fail();
		} catch (OperatorException e) {
			// The error names the first missing location, the locations set.
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("//Files/sets/locations"));
		}
	}

	/**
	 * Stores the set under //Files/sets/<name>, which is where GENERATE reads it from.
	 */
	private static void store(String name, ExampleSet set) throws Exception {
		RepositoryManager.getInstance(null).store(set, new RepositoryLocation("//Files/sets/" + name), null, null);
	}
}
