// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.repository;

import java.util.LinkedHashMap;
import java.util.Map;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Operator;
import com.rapidminer.tools.LogService;
import com.rapidminer.tools.ParameterService;
import com.rapidminer.tools.ProgressListener;

/**
 * The mounted repositories, and the repository types plug-ins register. At start-up it mounts the
 * repositories the settings list: {@value #PROPERTY_REPOSITORIES} names them, comma-separated, and
 * for each NAME the settings rapidminer.repository.NAME.type, .location (a folder or a URL), .user
 * and .password describe it.
 */
public class RepositoryManager {

	/** Makes a repository of a type from its name, its folder or URL, and a user and password. */
	public interface RepositoryFactory {

		Repository create(String name, String location, String user, String password) throws RepositoryException;
	}

	public static final String PROPERTY_REPOSITORIES = "rapidminer.repositories";

	private static final RepositoryManager INSTANCE = new RepositoryManager();
	private static final Map<String, RepositoryFactory> TYPES = new LinkedHashMap<>();

	private final Map<String, Repository> repositories = new LinkedHashMap<>();

	/** The manager; every accessor sees the same repositories. */
	public static RepositoryManager getInstance(RepositoryAccessor accessor) {
		return INSTANCE;
	}

	public static void registerRepositoryType(String type, RepositoryFactory factory) {
		TYPES.put(type, factory);
	}

	/** Mounts the repositories the settings list; one that cannot be made is reported and left out. */
	public void mountRepositories() {
		String names = ParameterService.getParameterValue(PROPERTY_REPOSITORIES);
		if (names == null) {
			return;
		}
		for (String name : names.split(",")) {
			name = name.trim();
			String prefix = "rapidminer.repository." + name + ".";
			String type = ParameterService.getParameterValue(prefix + "type");
			RepositoryFactory factory = TYPES.get(type);
			try {
				if (factory == null) {
					throw new RepositoryException("Unknown repository type " + type);
				}
				addRepository(factory.create(name, ParameterService.getParameterValue(prefix + "location"), ParameterService.getParameterValue(prefix + "user"),
						ParameterService.getParameterValue(prefix + "password")));
			} catch (RepositoryException | RuntimeException e) {
				LogService.getRoot().warning("Cannot mount repository " + name + ": " + e);
			}
		}
	}

	/** Mounts the repository under its name, in place of one mounted there before. */
	public synchronized void addRepository(Repository repository) {
		repositories.put(repository.getName(), repository);
	}

	public synchronized Repository getRepository(String name) throws RepositoryException {
		Repository repository = repositories.get(name);
		if (repository == null) {
			throw new RepositoryException("Requested repository " + name + " does not exist.");
		}
		return repository;
	}

	/** The entry at the path inside the repository, or null. */
	public Entry locate(Repository repository, String path, boolean failIfBlocks) throws RepositoryException {
		Entry entry = repository;
		for (String name : path.split("/")) {
			if (name.isEmpty()) {
				continue;
			}
			if (!(entry instanceof Folder)) {
				return null;
			}
			entry = child((Folder) entry, name);
			if (entry == null) {
				return null;
			}
		}
		return entry;
	}

	private static Entry child(Folder folder, String name) throws RepositoryException {
		for (Folder subfolder : folder.getSubfolders()) {
			if (subfolder.getName().equals(name)) {
				return subfolder;
			}
		}
		for (DataEntry entry : folder.getDataEntries()) {
			if (entry.getName().equals(name)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Stores the object at the location: into the object entry there, or into a new one, making the
	 * missing folders on the way.
	 */
	public void store(IOObject ioobject, RepositoryLocation location, Operator callingOperator, ProgressListener progressListener) throws RepositoryException {
		Folder folder = location.getRepository();
		RepositoryLocation parent = location.parent();
		if (parent == null) {
			throw new RepositoryException("Cannot store in place of repository " + location.getRepositoryName());
		}
		for (String name : parent.getPath().split("/")) {
			if (!name.isEmpty()) {
				Entry next = child(folder, name);
				if (next != null && !(next instanceof Folder)) {
					throw new RepositoryException("Entry " + name + " is no folder.");
				}
				folder = next != null ? (Folder) next : folder.createFolder(name);
			}
		}
		Entry existing = child(folder, location.getName());
		if (existing instanceof IOObjectEntry) {
			((IOObjectEntry) existing).storeData(ioobject, callingOperator, progressListener);
		} else if (existing != null) {
			throw new RepositoryException("Entry " + location + " exists and holds no IO object.");
		} else {
			folder.createIOObjectEntry(location.getName(), ioobject, callingOperator, progressListener);
		}
	}
}
