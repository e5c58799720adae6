package com.elnoza.repository;

import com.rapidminer.Process;
import com.rapidminer.RapidMiner;
import com.rapidminer.RepositoryProcessLocation;
import com.rapidminer.repository.BlobEntry;
import com.rapidminer.repository.DataEntry;
import com.rapidminer.repository.Folder;
import com.rapidminer.repository.MalformedRepositoryLocationException;
import com.rapidminer.repository.Repository;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;
import com.rapidminer.repository.RepositoryManager;
import com.rapidminer.tools.ParameterService;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Repositories mounted as the host mounts those its settings list, and processes stored in them.
 */
public final class RepositoryTests {

	/** Stores input 1 at //REPOSITORY/data/set, and retrieves it from there as result 1. */
	public static final String STORE_AND_RETRIEVE = "<operator class=\"store\" name=\"Store\"><parameter key=\"repository_entry\" value=\"//%1$s/data/set\"/></operator>"
			+ "<operator class=\"retrieve\" name=\"Retrieve\"><parameter key=\"repository_entry\" value=\"//%1$s/data/set\"/></operator>"
			+ "<connect from_port=\"input 1\" to_op=\"Store\" to_port=\"input\"/><connect from_op=\"Retrieve\" from_port=\"output\" to_port=\"result 1\"/>";

	private RepositoryTests() {
	}

	/** A started host with the repository of the type, listed in its settings, mounted. */
	public static Repository mount(String name, String type, String location) throws Exception {
		RapidMiner.init();
		ParameterService.setParameterValue(RepositoryManager.PROPERTY_REPOSITORIES, name);
		ParameterService.setParameterValue("rapidminer.repository." + name + ".type", type);
		ParameterService.setParameterValue("rapidminer.repository." + name + ".location", location);
		RepositoryManager.getInstance(null).mountRepositories();
		return RepositoryManager.getInstance(null).getRepository(name);
	}

	/** The process stored at //Files/PATH, the file-system repository of the folder, read from there. */
	public static Process storedProcess(File folder, String path, String innerXml) throws Exception {
		Path file = folder.toPath().resolve(path + ".rmp");
		Files.createDirectories(file.getParent());
		Files.write(file, ("<process version=\"9.10\"><operator class=\"process\" name=\"Process\"><process>" + innerXml + "</process></operator></process>")
				.getBytes(StandardCharsets.UTF_8));
		mount("Files", "filesystem", folder.getPath());
		return new RepositoryProcessLocation(new RepositoryLocation("//Files/" + path)).load();
	}

	/** Writes the texts to the blob one after the other. */
	public static void write(BlobEntry blob, String... texts) throws Exception {
		for (String text : texts) {
			try (OutputStream out = blob.openOutputStream("text/plain")) {
				out.write(text.getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	public static String read(BlobEntry blob) throws Exception {
		try (InputStream in = blob.openInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The folder's data entries as "name type", sorted. */
	public static List<String> listing(Folder folder) throws RepositoryException {
		return folder.getDataEntries().stream().map(entry -> entry.getName() + " " + entry.getType()).sorted().collect(Collectors.toList());
	}

	public static DataEntry entry(String location) throws RepositoryException, MalformedRepositoryLocationException {
		return (DataEntry) new RepositoryLocation(location).locateEntry();
	}
}
