/*
 * Starts a WebDAV server on a free loopback port over a temporary folder and mounts it as a WebDAV
 * repository through the host's settings. The test checks storing, listing, retrieving and
 * deleting entries against what lands in that folder, both before the first listing and after
 * refreshes. The server is stopped in finally, whether or not the assertions pass.
 */
package com.elnoza.repository;

import static com.elnoza.ProcessTests.column;
import static com.elnoza.ProcessTests.data;
import static com.elnoza.ProcessTests.process;
import static com.elnoza.repository.RepositoryTests.entry;

import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.IOContainer;
import com.rapidminer.repository.BlobEntry;
import com.rapidminer.repository.Folder;
import com.rapidminer.repository.IOObjectEntry;
import com.rapidminer.repository.ProcessEntry;
import com.rapidminer.repository.Repository;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.catalina.startup.Tomcat;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The WebDAV repository, mounted from the settings, against a WebDAV server on loopback.
 */
public class WebDAVRepositoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void storesBrowsesRetrievesAndDeletesEntriesOverWebDAV() throws Exception {
		// Port 0 makes Tomcat pick a free port; getLocalPort supplies the real one for the URL.
		Tomcat server = WebDAVTestServer.start(folder.getRoot(), 0);
		try {
			Repository repository = RepositoryTests.mount("Dav", "webdav", "http://127.0.0.1:" + server.getConnector().getLocalPort() + "/");
			// before anything was listed: deleting an entry, and storing one
			Folder data = repository.createFolder("data");
			// A blob created and deleted before anything was listed must leave no file behind.
			data.createBlobEntry("early").delete();
			Assert.assertFalse(new File(folder.getRoot(), "data/early").exists());
			IOContainer results = process(String.format(RepositoryTests.STORE_AND_RETRIEVE, "Dav")).run(new IOContainer(data("x:integer", "1", "2")));
			Assert.assertEquals(Arrays.asList("1", "2"), column((ExampleSet) results.getElementAt(0), "x"));

			data.refresh();
			long start = System.currentTimeMillis();
			// A freshly created process entry must report a date no earlier than just before its
			// creation.
			Assert.assertTrue(data.createProcessEntry("job", "<process/>").getDate() >= start);
			// The second, shorter write must replace the first, so reading later gives only
			// "short".
			RepositoryTests.write(data.createBlobEntry("notes"), "a longer first text", "short");

			// listed anew from the server
			repository.refresh();
			// data is the only folder, so get(0) is it, and after refresh its listing comes from
			// the server.
			Assert.assertEquals(Arrays.asList("job process", "notes blob", "set data"), RepositoryTests.listing(repository.getSubfolders().get(0)));
			Assert.assertEquals(Arrays.asList("1", "2"), column((ExampleSet) ((IOObjectEntry) entry("//Dav/data/set")).retrieveData(null), "x"));
			Assert.assertEquals("<process/>", ((ProcessEntry) entry("//Dav/data/job")).retrieveXML());
			Assert.assertEquals("short", RepositoryTests.read((BlobEntry) entry("//Dav/data/notes")));

			// the object's class, which the type filters read, and deleting it with its metadata
			IOObjectEntry set = (IOObjectEntry) entry("//Dav/data/set");
			Assert.assertTrue(ExampleSet.class.isAssignableFrom(set.getObjectClass()));
			set.delete();
			// Only job and notes remain in the folder, so deleting the set removed every file
			// stored for it.
			Assert.assertEquals(Arrays.asList("job", "notes"), Arrays.stream(new File(folder.getRoot(), "data").list()).sorted().collect(Collectors.toList()));
		} finally {
			// stop then destroy releases the port and Tomcat's resources before the next test.
			server.stop();
			server.destroy();
		}
	}

}
