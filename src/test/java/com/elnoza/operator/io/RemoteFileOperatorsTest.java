/*
 * Starts an SFTP and an FTP test server on loopback, each rooted in a temporary folder, stores a
 * connection to each as the entries "sftp" and "ftp" of the mounted repository "Remote", and runs
 * the remote file operators against them. Most tests build process XML with op and parameter and
 * hand it to run, which adds one retrieve operator per stored connection and wires it into "Op";
 * loop instead works the loop operator by hand. All tests share the two served folders: they write
 * input files there with file and check uploads, moves and deletions directly on disk, so each
 * test uses its own paths.
 */
package com.elnoza.operator.io;

import static com.elnoza.tools.files.remote.RemoteFileTestServers.connection;

import com.elnoza.ProcessTests;
import com.elnoza.gui.renderer.RemoteFileObjectRenderer;
import com.elnoza.objects.files.RemoteFileObject;
import com.elnoza.operator.OperatorTests;
import com.elnoza.repository.RepositoryTests;
import com.elnoza.tools.files.remote.RemoteFileTestServers;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.operator.LicensedOperatorChain;
import com.rapidminer.Process;
import com.rapidminer.connection.ConnectionInformationSerializer;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.IOContainer;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.IOObjectCollection;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.nio.file.FileObject;
import com.rapidminer.tools.config.ConfigurationManager;

import java.awt.Component;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.stream.Collectors;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The remote file operators in processes whose connections come from the repository: real SFTP
 * and FTP servers on loopback, each serving a folder made here.
 */
public class RemoteFileOperatorsTest {

	/**
	 * Roots served by the two servers; a path such as "in/a.csv" given to an operator resolves to
	 * the same relative path below the matching folder, which lets tests check results with plain
	 * file access.
	 */
	private static File sftpFolder;
	private static File ftpFolder;
	/**
	 * Started once for the class and stopped in stop; their ports are read back when the
	 * connections are stored.
	 */
	private static SshServer sftp;
	private static FtpServer ftp;

	@BeforeClass
	public static void start() throws Exception {
		// The folders must exist before the servers are started on them.
		sftpFolder = Files.createTempDirectory("sftp").toFile();
		ftpFolder = Files.createTempDirectory("ftp").toFile();
		// Port 0 is handed to the servers; the port actually used is read back from each server
		// (getPort, ftpPort) when its connection is stored, and the SFTP port again in the source
		// URL asserted in the first test.
		sftp = RemoteFileTestServers.sftp(sftpFolder, 0);
		ftp = RemoteFileTestServers.ftp(ftpFolder, 0);
		File repository = Files.createTempDirectory("connections").toFile();
		// Writes one serialized connection per protocol as "sftp.conninfo" and "ftp.conninfo"; the
		// lower-cased names match the entries "//Remote/sftp" and "//Remote/ftp" that run
		// retrieves.
		for (String protocol : new String[] { "SFTP", "FTP" }) {
			try (OutputStream out = Files.newOutputStream(new File(repository, protocol.toLowerCase() + ".conninfo").toPath())) {
				// The ports only exist once both servers run, so storing the connections has to
				// stay after the server starts.
				ConnectionInformationSerializer.LOCAL.serialize(
						connection(protocol, protocol.equals("SFTP") ? sftp.getPort() : RemoteFileTestServers.ftpPort(ftp)).getConnectionInformation(), out);
			}
		}
		// Mounting comes after both files are written, so the folder already holds the two
		// connection entries when it becomes the repository "Remote".
		RepositoryTests.mount("Remote", "filesystem", repository.getPath());
	}

	@AfterClass
	public static void stop() throws Exception {
		sftp.stop();
		ftp.stop();
	}

	/**
	 * Creates any missing parent folders first so nested paths like "tree/x/y.txt" work, replaces
	 * an existing file, and returns the file so callers can pass its path on.
	 */
	static File file(File folder, String path, String content) throws Exception {
		File file = new File(folder, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
		return file;
	}

	/**
	 * Runs the process of the operators (XML) whose ports named as "entry:port" get the stored
	 * connection of the entry ("sftp", "ftp"), for the operator "Op".
	 */
	static IOContainer run(String operators, String... connectionPorts) throws Exception {
		// Each entry adds a retrieve operator named after the whole entry, so
		// "sftp:from_connection" and "ftp:to_connection" never clash; "ftp:connection", for
		// example, gives a retrieve of "//Remote/ftp" whose output goes to Op's port "connection".
		StringBuilder inner = new StringBuilder(operators);
		for (String port : connectionPorts) {
			// An entry without a colon makes index 1 throw ArrayIndexOutOfBoundsException.
			String[] entryAndPort = port.split(":");
			inner.append("<operator class=\"retrieve\" name=\"" + port + "\">" + parameter("repository_entry", "//Remote/" + entryAndPort[0])
					+ "</operator><connect from_op=\"" + port + "\" from_port=\"output\" to_op=\"Op\" to_port=\"" + entryAndPort[1] + "\"/>");
		}
		// The whole process runs here, so the returned container holds only what the operator XML
		// wires to "result 1" and beyond.
		return ProcessTests.process(inner.toString()).run();
	}

	/** The operator "Op" of the key with the parameters, given as key and value in turn. */
	static String op(String key, String... parameters) {
		// The key gets the "toolkit:" prefix and the operator is always named "Op", which run and
		// the tests' connect elements rely on.
		StringBuilder xml = new StringBuilder("<operator class=\"toolkit:" + key + "\" name=\"Op\">");
		// Parameters are read as key and value pairs; an odd count makes the last parameters[i +
		// 1] throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < parameters.length; i += 2) {
			xml.append(parameter(parameters[i], parameters[i + 1]));
		}
		return xml + "</operator>";
	}

	static String parameter(String key, String value) {
		return "<parameter key=\"" + key + "\" value=\"" + value + "\"/>";
	}

	@Test
	public void openRemoteFileStreamsAndDownloadsTheContent() throws Exception {
		file(sftpFolder, "in/a.csv", "v\n1\n");
		// Only Op's file port reaches result 1, so element 0 of the result is the opened remote
		// file.
		RemoteFileObject remote = (RemoteFileObject) run(op("open_remote_file", "file_path", "in/a.csv")
				+ "<connect from_op=\"Op\" from_port=\"file\" to_port=\"result 1\"/>", "sftp:connection").getElementAt(0);
		// The source names the scheme, the test host, the port the SFTP server actually got and
		// the path below its root.
		Assert.assertEquals("sftp://" + RemoteFileTestServers.HOST + ":" + sftp.getPort() + "/in/a.csv", remote.getSource());
		// The content is read both streamed and from the local file the object provides, and both
		// must equal what was written.
		Assert.assertEquals("v\n1\n", new String(remote.openStream().readAllBytes()));
		Assert.assertEquals("v\n1\n", Files.readString(remote.getFile().toPath()));
		Component view = new RemoteFileObjectRenderer().getVisualizationComponent(remote, null);
		// The renderer's view is expected to be a panel whose first child is a scroll pane around
		// a table; column 1 holds the file name in row 0 and the source in row 2.
		JTable table = (JTable) ((JScrollPane) ((JPanel) view).getComponent(0)).getViewport().getView();
		Assert.assertEquals("a.csv", table.getValueAt(0, 1));
		Assert.assertEquals(remote.getSource(), table.getValueAt(2, 1));
	}

	@Test
	public void aConnectionConfiguredByNameServesInPredefinedMode() throws Exception {
		file(ftpFolder, "in/p.txt", "p");
		// Registers the FTP connection's configuration values as a configurable named "mine" of
		// type "RemoteFileConnection", so the operator below finds it by name with no connection
		// port wired.
		ConfigurationManager.getInstance().addConfigurable("RemoteFileConnection", "mine",
				connection("FTP", RemoteFileTestServers.ftpPort(ftp)).getConnectionInformation().getConfiguration().getValues());
		// Built outside any process and worked directly through doWork(true); the file is then
		// read raw from its output port.
		Operator open = OperatorTests.operator("toolkit:open_remote_file", "connection_source", "predefined", "connection", "mine", "file_path", "in/p.txt");
		((LicensedOperator) open).doWork(true);
		Assert.assertEquals("p", new String(((FileObject) open.getOutputPorts().getPortByName("file").getRawData()).openStream().readAllBytes()));
	}

	@Test
	public void aRemoteFileObjectIsCopiedWithItsContent() throws Exception {
		file(sftpFolder, "in/copied.txt", "c");
		IOObject remote = run(op("open_remote_file", "file_path", "in/copied.txt") + "<connect from_op=\"Op\" from_port=\"file\" to_port=\"result 1\"/>",
				"sftp:connection").getElementAt(0);
		// The copy is read, not the original, so the remote content must still be reachable after
		// copy().
		Assert.assertEquals("c", new String(((FileObject) remote.copy()).openStream().readAllBytes()));
	}

	@Test
	public void writeRemoteFileUploadsAndOverwritesOnlyWhenAsked() throws Exception {
		// A local file, kept in the SFTP folder only as a place on disk, is opened with open_file
		// and fed to Op's file port; file returns it so its path can be the filename parameter.
		String local = "<operator class=\"open_file\" name=\"Local\">" + parameter("filename", file(sftpFolder, "local.txt", "new").getPath())
				+ "</operator><connect from_op=\"Local\" from_port=\"file\" to_op=\"Op\" to_port=\"file\"/>";
		// The target already exists holding "old", so the first upload meets a clash.
		file(ftpFolder, "out/b.txt", "old");
		try {
			// With overwriting turned off the upload must end in this user error.
			run(local + op("write_remote_file", "file_entry", "out/b.txt", "overwrite_existing_entry", "false"), "ftp:connection");
			Assert.fail();
		} catch (UserError e) {
			Assert.assertEquals("A file of that name exists already at the target.", e.getMessage());
		}
		// The same upload without the overwrite parameter replaces "old" with "new", so by default
		// the operator overwrites.
		run(local + op("write_remote_file", "file_entry", "out/b.txt"), "ftp:connection");
		Assert.assertEquals("new", Files.readString(new File(ftpFolder, "out/b.txt").toPath()));
	}

	@Test
	public void deleteRemoteFileDeletesFoldersWithTheirContent() throws Exception {
		file(sftpFolder, "tree/x/y.txt", "y");
		// "tree" holds a subfolder with a file, so deleting it must remove the content too.
		run(op("delete_remote_file", "file_path", "tree"), "sftp:connection");
		Assert.assertFalse(new File(sftpFolder, "tree").exists());
	}

	@Test
	public void deleteRemoteFileDeletesTheFolderAtItsPort() throws Exception {
		file(sftpFolder, "portdir/x/y.txt", "y");
		// The open operator is renamed "Open" by replacing its quoted name and passes its file
		// object, a folder, to the delete operator, which has no file_path; only Open is wired to
		// the stored SFTP connection through "C", and run gets no connection ports, so the delete
		// runs with its own connection port unconnected.
		run(op("open_remote_file", "file_path", "portdir").replace("\"Op\"", "\"Open\"") + op("delete_remote_file")
				+ "<connect from_op=\"Open\" from_port=\"file\" to_op=\"Op\" to_port=\"file\"/>"
				+ "<operator class=\"retrieve\" name=\"C\">" + parameter("repository_entry", "//Remote/sftp") + "</operator>"
				+ "<connect from_op=\"C\" from_port=\"output\" to_op=\"Open\" to_port=\"connection\"/>");
		Assert.assertFalse(new File(sftpFolder, "portdir").exists());
	}

	@Test
	public void anOperatorWithoutParametersInTheFileKeepsItsConnectionPort() throws Exception {
		try {
			// The stored connection reaches the delete operator, so the user error concerns only
			// file_path, which is neither set nor replaced by a file input.
			run(op("delete_remote_file"), "sftp:connection");
			Assert.fail();
		} catch (UserError e) {
			Assert.assertEquals("Parameter file_path is not set.", e.getMessage());
		}
	}

	@Test
	public void moveRemoteFileMovesWithinTheServerAndToASecondConnection() throws Exception {
		file(sftpFolder, "m/a.txt", "a");
		// With only from_connection wired, the file moves within the SFTP server from m to n.
		run(op("move_remote_file", "file_path", "m/a.txt", "destination_path", "n/a.txt"), "sftp:from_connection");
		Assert.assertEquals("a", Files.readString(new File(sftpFolder, "n/a.txt").toPath()));
		Assert.assertFalse(new File(sftpFolder, "m/a.txt").exists());
		// Adding to_connection makes the destination refer to the FTP server, so the file arrives
		// below the FTP folder and leaves the SFTP one.
		run(op("move_remote_file", "file_path", "n/a.txt", "destination_path", "moved/a.txt"), "sftp:from_connection", "ftp:to_connection");
		Assert.assertEquals("a", Files.readString(new File(ftpFolder, "moved/a.txt").toPath()));
		Assert.assertFalse(new File(sftpFolder, "n/a.txt").exists());
	}

	/** The file names Loop Remote Files "Op" with the parameters collects over the SFTP server, in their order. */
	private static String loop(ExampleSet paths, String... parameters) throws Exception {
		// The replace puts an inner process, passing each "file object" to "output 1", just before
		// Op's closing tag; it acts on op's output alone, where that tag occurs once, before the
		// retrieve operator "C" is appended.
		Process process = ProcessTests.process(op("loop_remote_files", parameters).replace("</operator>", "<process><connect from_port=\"file object\" "
				+ "to_port=\"output 1\"/></process></operator>") + "<operator class=\"retrieve\" name=\"C\">" + parameter("repository_entry", "//Remote/sftp")
				+ "</operator><connect from_op=\"C\" from_port=\"output\" to_op=\"Op\" to_port=\"connection\"/>"
				+ "<connect from_op=\"Op\" from_port=\"output 1\" to_port=\"result 1\"/>");
		// The process is not run as a whole, so C is executed first to place the stored SFTP
		// connection on Op's connection port before the loop works.
		process.getOperator("C").execute();
		LicensedOperatorChain loop = (LicensedOperatorChain) process.getOperator("Op");
		// A null table leaves the "reference set" port empty, as in the cases driven by the
		// directory parameter.
		if (paths != null) {
			loop.getInputPorts().getPortByName("reference set").receive(paths);
		}
		loop.doWork(true);
		return ((IOObjectCollection<?>) loop.getOutputPorts().getPortByName("output 1").getRawData()).getObjects().stream()
				.map(file -> ((RemoteFileObject) file).getSource().replaceAll(".*:[0-9]+/", "")).collect(Collectors.joining(","));
	}

	@Test
	public void loopRemoteFilesFiltersByGlobRegexAndPathAndName() throws Exception {
		file(sftpFolder, "scan/a.csv", "a");
		file(sftpFolder, "scan/b.txt", "b");
		file(sftpFolder, "scan/sub/c.csv", "c");
		// The glob "*.csv" yields only scan/a.csv, while the regex ".*csv" also reaches
		// scan/sub/c.csv below the subfolder.
		Assert.assertEquals("scan/a.csv", loop(null, "directory", "scan", "filter_by_glob", "*.csv"));
		Assert.assertEquals("scan/a.csv,scan/sub/c.csv", loop(null, "directory", "scan", "filter_type", "regex", "filter_by_regex", ".*csv"));
		// In this mode the path must match "/sub" and the name "c.*", which only scan/sub/c.csv
		// fulfils.
		Assert.assertEquals("scan/sub/c.csv", loop(null, "directory", "scan", "filter_type", "regex path and name", "filter_path_by_regex", "/sub",
				"filter_name_by_regex", "c.*"));
	}

	@Test
	public void loopRemoteFilesTakesThePathsOfATable() throws Exception {
		file(sftpFolder, "t/d.csv", "d");
		// The nominal column "path", named through path_attribute, holds the file path; parallel
		// execution is switched off.
		Assert.assertEquals("t/d.csv",
				loop(ProcessTests.data("path:polynominal", "t/d.csv"), "path_attribute", "path", "enable_parallel_execution", "false"));
	}

	@Test
	public void loopRemoteFilesReportsAFolderInTheTableAndAMissingDirectoryAsUserErrors() throws Exception {
		file(sftpFolder, "u/e.csv", "e");
		// "u" is a folder, not a file, and must be rejected both with the default parallel setting
		// and with parallel execution off; a directory missing on the server is rejected as well.
		Assert.assertThrows(UserError.class, () -> loop(ProcessTests.data("path:polynominal", "u"), "path_attribute", "path"));
		Assert.assertThrows(UserError.class, () -> loop(ProcessTests.data("path:polynominal", "u"), "path_attribute", "path", "enable_parallel_execution", "false"));
		Assert.assertThrows(UserError.class, () -> loop(null, "directory", "missing"));
	}
}

