/*
 * Mounts a file-system repository on a temporary folder through the host's settings and drives it
 * end to end. A process first stores and retrieves an example set, the test then adds a process, a
 * blob and a connection to the same folder, re-reads everything from disk and finally deletes the
 * stored set. RepositoryTests supplies the mounting, the store-and-retrieve process and the blob
 * and listing helpers.
 */
package com.elnoza.repository;

import static com.elnoza.ProcessTests.column;
import static com.elnoza.ProcessTests.data;
import static com.elnoza.ProcessTests.process;
import static com.elnoza.repository.RepositoryTests.entry;

import com.rapidminer.connection.ConnectionInformation;
import com.rapidminer.connection.ConnectionInformationContainerIOObject;
import com.rapidminer.connection.configuration.ConnectionConfiguration;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.IOContainer;
import com.rapidminer.repository.BlobEntry;
import com.rapidminer.repository.ConnectionEntry;
import com.rapidminer.repository.IOObjectEntry;
import com.rapidminer.repository.ProcessEntry;
import com.rapidminer.repository.RepositoryLocation;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file-system repository, mounted from the settings: objects, processes, blobs and connections
 * in a folder on disk.
 */
public class FileSystemRepositoryTest {

	/**
	 * A fresh temporary folder for each test, removed afterwards, so every run starts with an
	 * empty repository.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void storesBrowsesRetrievesAndDeletesEntriesInAFolder() throws Exception {
		FileSystemRepository repository = (FileSystemRepository) RepositoryTests.mount("Files", "filesystem", folder.getRoot().getPath());
		// The process stores its input at //Files/data/set and reads it back; the matching values
		// confirm the round trip through disk, and the store also creates the data folder located
		// next.
		IOContainer results = process(String.format(RepositoryTests.STORE_AND_RETRIEVE, "Files")).run(new IOContainer(data("x:integer", "1", "2")));
		Assert.assertEquals(Arrays.asList("1", "2"), column((ExampleSet) results.getElementAt(0), "x"));

		FileSystemRepositoryFolder data = (FileSystemRepositoryFolder) new RepositoryLocation("//Files/data").locateEntry();
		data.createProcessEntry("job", "<process/>");
		// Two writes to one blob: reading back only "short" shows each write replaces the content
		// and leaves no tail of the longer first text.
		RepositoryTests.write(data.createBlobEntry("notes"), "a longer first text", "short");
		// The connection entry is built directly on db.conninfo inside the data folder and writes
		// its information to that file.
		new FileSystemRepositoryConnectionEntry("db", data.getPath().resolve("db.conninfo"), data, repository)
				.storeConnectionInformation(new ConnectionInformation(new ConnectionConfiguration("db", "jdbc", Collections.singletonMap("host", "localhost"))));

		// read anew from disk
		repository.refresh();
		// After refresh the folder must list all four entries with their types, in the order
		// listing sorts them.
		Assert.assertEquals(Arrays.asList("db connection", "job process", "notes blob", "set data"),
				RepositoryTests.listing((FileSystemRepositoryFolder) new RepositoryLocation("//Files/data").locateEntry()));
		Assert.assertEquals("<process/>", ((ProcessEntry) entry("//Files/data/job")).retrieveXML());
		Assert.assertEquals("short", RepositoryTests.read((BlobEntry) entry("//Files/data/notes")));
		ConnectionEntry db = (ConnectionEntry) entry("//Files/data/db");
		Assert.assertEquals("jdbc", db.getConnectionType());
		// The retrieved container must still carry the host value from the stored configuration.
		Assert.assertEquals("localhost",
				((ConnectionInformationContainerIOObject) db.retrieveData(null)).getConnectionInformation().getConfiguration().getValues().get("host"));

		IOObjectEntry set = (IOObjectEntry) entry("//Files/data/set");
		Assert.assertTrue(ExampleSet.class.isAssignableFrom(set.getObjectClass()));
		set.delete();
		// Deleting the entry must remove its set.ioo file from disk.
		Assert.assertFalse(new File(folder.getRoot(), "data/set.ioo").exists());
	}
}
