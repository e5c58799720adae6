// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.rapidminer.Process;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;

/**
 * Where an entry is: a repository's name and the path of folder names inside it, written
 * //Repository/folder/entry. A relative location ("entry", "../folder/entry", "/folder/entry") is
 * resolved against a parent location.
 */
public class RepositoryLocation {

	public static final char SEPARATOR = '/';
	public static final String REPOSITORY_PREFIX = "//";

	private final String repositoryName;
	private final String[] path;

	/** An absolute location, //Repository/path. */
	public RepositoryLocation(String absoluteLocation) throws MalformedRepositoryLocationException {
		if (absoluteLocation == null || !absoluteLocation.startsWith(REPOSITORY_PREFIX)) {
			throw new MalformedRepositoryLocationException("Location must start with " + REPOSITORY_PREFIX + ": " + absoluteLocation);
		}
		String rest = absoluteLocation.substring(REPOSITORY_PREFIX.length());
		int slash = rest.indexOf(SEPARATOR);
		this.repositoryName = slash < 0 ? rest : rest.substring(0, slash);
		this.path = resolve(new String[0], slash < 0 ? "" : rest.substring(slash + 1));
		checkName();
	}

	public RepositoryLocation(String repositoryName, String[] pathComponents) throws MalformedRepositoryLocationException {
		this.repositoryName = repositoryName;
		this.path = resolve(new String[0], String.join(String.valueOf(SEPARATOR), pathComponents));
		checkName();
	}

	/** The location of the child, or of the relative or absolute location, seen from the parent. */
	public RepositoryLocation(RepositoryLocation parent, String childName) throws MalformedRepositoryLocationException {
		if (childName.startsWith(REPOSITORY_PREFIX)) {
			RepositoryLocation absolute = new RepositoryLocation(childName);
			this.repositoryName = absolute.repositoryName;
			this.path = absolute.path;
		} else {
			this.repositoryName = parent.repositoryName;
			this.path = resolve(childName.startsWith("/") ? new String[0] : parent.path, childName);
		}
	}

	private void checkName() throws MalformedRepositoryLocationException {
		if (repositoryName == null || repositoryName.isEmpty()) {
			throw new MalformedRepositoryLocationException("Location names no repository.");
		}
	}

	private static String[] resolve(String[] start, String relative) throws MalformedRepositoryLocationException {
		List<String> result = new ArrayList<>(Arrays.asList(start));
		for (String part : relative.split(String.valueOf(SEPARATOR))) {
			if (part.equals("..")) {
				if (result.isEmpty()) {
					throw new MalformedRepositoryLocationException("Location leaves its repository: " + relative);
				}
				result.remove(result.size() - 1);
			} else if (!part.isEmpty() && !part.equals(".")) {
				result.add(part);
			}
		}
		return result.toArray(new String[0]);
	}

	/**
	 * The location a parameter value names. A relative value is resolved against the folder of the
	 * operator's process, which must then be stored in a repository.
	 */
	public static RepositoryLocation getRepositoryLocation(String loc, Operator op) throws UserError {
		try {
			if (loc.startsWith(REPOSITORY_PREFIX)) {
				return new RepositoryLocation(loc);
			}
			Process process = op == null ? null : op.getProcess();
			RepositoryLocation processLocation = process == null ? null : process.getRepositoryLocation();
			if (processLocation == null) {
				throw new UserError(op, "relative_location_without_repository_process", loc);
			}
			return new RepositoryLocation(processLocation.parent(), loc);
		} catch (MalformedRepositoryLocationException e) {
			throw new UserError(op, e, "malformed_repository_location", loc, e.getMessage());
		}
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	/** The repository mounted under this location's name. */
	public Repository getRepository() throws RepositoryException {
		return RepositoryManager.getInstance(null).getRepository(repositoryName);
	}

	/** The path inside the repository, /folder/entry; / for the repository itself. */
	public String getPath() {
		return SEPARATOR + String.join(String.valueOf(SEPARATOR), path);
	}

	/** The last path element, or the repository's name. */
	public String getName() {
		return path.length == 0 ? repositoryName : path[path.length - 1];
	}

	/** The location of the containing folder, or null for a repository. */
	public RepositoryLocation parent() {
		if (path.length == 0) {
			return null;
		}
		try {
			return new RepositoryLocation(repositoryName, Arrays.copyOf(path, path.length - 1));
		} catch (MalformedRepositoryLocationException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getAbsoluteLocation() {
		return REPOSITORY_PREFIX + repositoryName + getPath();
	}

	/** The entry at this location, or null if there is none. */
	public Entry locateEntry() throws RepositoryException {
		return RepositoryManager.getInstance(null).locate(getRepository(), getPath(), false);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RepositoryLocation && o.toString().equals(toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return getAbsoluteLocation();
	}
}
