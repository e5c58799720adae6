/*
 * Folder of a file-system repository mirroring one directory. refresh scans the directory,
 * recursing into subdirectories, and turns each file into an entry chosen by its extension; the
 * lists are sorted by path and exposed through unmodifiable views. The create methods make the
 * file or directory on disk first, then add the new entry to the live lists and re-sort, so the
 * views show it without another scan. Entries call delete(entry) to drop themselves from these
 * lists.
 */
package com.elnoza.repository;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Operator;
import com.rapidminer.repository.BlobEntry;
import com.rapidminer.repository.DataEntry;
import com.rapidminer.repository.Folder;
import com.rapidminer.repository.IOObjectEntry;
import com.rapidminer.repository.ProcessEntry;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.tools.ProgressListener;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileSystemRepositoryFolder extends AbstractFileSystemRepositoryEntry implements Folder {

	/**
	 * Live lists, filled by refresh and the create methods; getDataEntries and getSubfolders hand
	 * out only the views below.
	 */
	private final List<AbstractFileSystemRepositoryEntry> dataEntries = new ArrayList<AbstractFileSystemRepositoryEntry>();
	private final List<FileSystemRepositoryFolder> folderEntries = new ArrayList<FileSystemRepositoryFolder>();
	/**
	 * Empty until refresh wraps the live lists; from then on each view reflects later additions to
	 * them.
	 */
	private List<Folder> unmodifiableFolder = Collections.emptyList();
	private List<DataEntry> unmodifiableEntries = Collections.emptyList();

	public FileSystemRepositoryFolder(String name, Path path, FileSystemRepositoryFolder parent, FileSystemRepository repository) throws RepositoryException {
		super(name, path, parent, repository);
	}

	@Override
	public List<DataEntry> getDataEntries() throws RepositoryException {
		return unmodifiableEntries;
	}

	@Override
	public List<Folder> getSubfolders() throws RepositoryException {
		return unmodifiableFolder;
	}

	@Override
	public void refresh() throws RepositoryException {
		// Locking on the folder keeps two refreshes of it from interleaving their clear and fill
		// steps.
		synchronized (this) {
			dataEntries.clear();
			folderEntries.clear();
			try (DirectoryStream<Path> stream = Files.newDirectoryStream(entryPath)) {
				for (Path child : stream) {
					if (Files.isDirectory(child)) {
						FileSystemRepositoryFolder folder = new FileSystemRepositoryFolder(child.getFileName().toString().replace("/", ""), child, this,
								repository);
						folderEntries.add(folder);
						// Recursing here builds the whole subtree now, so one refresh of the root
						// loads every folder.
						folder.refresh();
					} else {
						String childName = child.getFileName().toString();
						// Suffixes are cut by length: "data.ioo" becomes "data", "p.rmp" becomes
						// "p", "x.blob" becomes "x".
						if (childName.endsWith(".ioo")) {
							dataEntries.add(new FileSystemRepositoryIOObjectEntry(childName.substring(0, childName.length() - 4), child, this, repository));
						} else if (childName.endsWith(".rmp")) {
							dataEntries.add(new FileSystemRepositoryProcessEntry(childName.substring(0, childName.length() - 4), child, this, repository));
						} else if (childName.endsWith(".properties") || childName.endsWith(".ioo_md")) {
							// property and metadata files are not listed as entries of their own
						} else if (childName.endsWith(".blob")) {
							dataEntries.add(new FileSystemRepositoryBlobEntry(childName.substring(0, childName.length() - 5), child, this, repository));
						} else if (childName.endsWith(".conninfo")) {
							dataEntries.add(new FileSystemRepositoryConnectionEntry(
									childName.substring(0, childName.length() - ".conninfo".length()), child, this, repository));
						} else {
							// A file with no known suffix keeps its full name, e.g. "notes.txt"
							// becomes a blob entry named "notes.txt".
							dataEntries.add(new FileSystemRepositoryBlobEntry(childName, child, this, repository));
						}
					}
				}
			} catch (IOException e) {
				// A scan failure is only printed; entries read before it stay listed.
				e.printStackTrace();
			}
			// Order follows the full paths, suffixes included, not the stripped names.
			Collections.sort(dataEntries);
			Collections.sort(folderEntries);

			unmodifiableEntries = Collections.unmodifiableList(dataEntries);
			unmodifiableFolder = Collections.unmodifiableList(folderEntries);

		}
	}

	@Override
	public boolean containsFolder(String folderName) throws RepositoryException {
		return getSubfolders().stream().anyMatch(folder -> folder.getName().equals(folderName));
	}

	@Override
	public boolean containsData(String dataName, Class<? extends DataEntry> expectedDataType) throws RepositoryException {
		// Matches by name alone, e.g. a process "a" and a blob "a" both count for "a".
		return getDataEntries().stream().anyMatch(dataEntry -> dataEntry.getName().equals(dataName));
	}

	public boolean containsEntry(String name) throws RepositoryException {
		// Reads the live lists rather than the views, so it sees entries even before the first
		// refresh.
		if (dataEntries.stream().anyMatch(entry -> entry.getName().equals(name))) {
			return true;
		}
		return folderEntries.stream().anyMatch(entry -> entry.getName().equals(name));
	}

	@Override
	public Folder createFolder(String name) throws RepositoryException {
		if (isReadOnly()) {
			throw new RepositoryException("Cannot create folder in read only repository.");
		}
		try {
			// createDirectory fails if the name already exists, which surfaces as a
			// RepositoryException.
			Path newFolder = Files.createDirectory(entryPath.resolve(name));
			FileSystemRepositoryFolder folder = new FileSystemRepositoryFolder(name, newFolder, this, repository);
			// the first refresh sets the views, so entries created in the new folder are listed
			folder.refresh();
			folderEntries.add(folder);
			Collections.sort(folderEntries);
			return folder;
		} catch (IOException e) {
			throw new RepositoryException("Error creating folder.", e);
		}
	}

	@Override
	public IOObjectEntry createIOObjectEntry(String name, IOObject ioobject, Operator callingOperator, ProgressListener progressListener)
			throws RepositoryException {
		if (isReadOnly()) {
			throw new RepositoryException("Cannot store IOObject in read only repository.");
		}
		try {
			// The suffix added here is stripped again on refresh; createFile fails if the file
			// exists. The entry is listed before storeData runs, so if storing throws, the file
			// and its entry stay.
			Path newChild = Files.createFile(entryPath.resolve(name + ".ioo"));
			FileSystemRepositoryIOObjectEntry newEntry = new FileSystemRepositoryIOObjectEntry(name, newChild, this, repository);
			dataEntries.add(newEntry);
			Collections.sort(dataEntries);
			newEntry.storeData(ioobject, callingOperator, progressListener);
			return newEntry;
		} catch (IOException e) {
			throw new RepositoryException("Error storing IOObject.", e);
		}
	}

	@Override
	public ProcessEntry createProcessEntry(String name, String processXML) throws RepositoryException {
		if (isReadOnly()) {
			throw new RepositoryException("Cannot store process in read only repository.");
		}
		try {
			Path newChild = Files.createFile(entryPath.resolve(name + ".rmp"));
			FileSystemRepositoryProcessEntry newEntry = new FileSystemRepositoryProcessEntry(name, newChild, this, repository);
			dataEntries.add(newEntry);
			Collections.sort(dataEntries);
			newEntry.storeXML(processXML);
			return newEntry;
		} catch (IOException e) {
			throw new RepositoryException("Error storing process.", e);
		}
	}

	@Override
	public BlobEntry createBlobEntry(String name) throws RepositoryException {
		if (isReadOnly()) {
			throw new RepositoryException("Cannot store blob entry in read only repository.");
		}
		try {
			// A blob starts empty; its content is written later through openOutputStream.
			Path newChild = Files.createFile(entryPath.resolve(name + ".blob"));
			FileSystemRepositoryBlobEntry newEntry = new FileSystemRepositoryBlobEntry(name, newChild, this, repository);
			dataEntries.add(newEntry);
			Collections.sort(dataEntries);
			return newEntry;
		} catch (IOException e) {
			throw new RepositoryException("Error creating blob entry.", e);
		}
	}

	@Override
	public boolean canRefreshChildFolder(String folderName) throws RepositoryException {
		return containsFolder(folderName);
	}

	@Override
	public boolean canRefreshChildData(String dataName) throws RepositoryException {
		return containsData(dataName, null);
	}

	@Override
	public boolean canRefreshChild(String childName) throws RepositoryException {
		// Every child name counts as refreshable, unlike the two checks above, which require an
		// existing child.
		return true;
	}

	public Path getPath() {
		return entryPath;
	}

	@Override
	public String getType() {
		return "folder";
	}

	public void delete(AbstractFileSystemRepositoryEntry entry) {
		// Both lists are tried since the entry may be a file or a folder; removing from the list
		// that lacks it changes nothing.
		dataEntries.remove(entry);
		folderEntries.remove(entry);
	}
}
