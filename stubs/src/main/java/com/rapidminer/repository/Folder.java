// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.repository;

import java.util.List;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Operator;
import com.rapidminer.tools.ProgressListener;

/**
 * A folder of a repository: subfolders and data entries.
 */
public interface Folder extends Entry {

	List<DataEntry> getDataEntries() throws RepositoryException;

	List<Folder> getSubfolders() throws RepositoryException;

	/** Reads the children anew. */
	void refresh() throws RepositoryException;

	boolean containsEntry(String name) throws RepositoryException;

	Folder createFolder(String name) throws RepositoryException;

	IOObjectEntry createIOObjectEntry(String name, IOObject ioobject, Operator callingOperator, ProgressListener progressListener) throws RepositoryException;

	ProcessEntry createProcessEntry(String name, String processXML) throws RepositoryException;

	BlobEntry createBlobEntry(String name) throws RepositoryException;

	boolean canRefreshChild(String childName) throws RepositoryException;

	default boolean containsFolder(String folderName) throws RepositoryException {
		for (Folder folder : getSubfolders()) {
			if (folder.getName().equals(folderName)) {
				return true;
			}
		}
		return false;
	}

	default boolean containsData(String dataName, Class<? extends DataEntry> expectedDataType) throws RepositoryException {
		for (DataEntry entry : getDataEntries()) {
			if (entry.getName().equals(dataName) && (expectedDataType == null || expectedDataType.isInstance(entry))) {
				return true;
			}
		}
		return false;
	}

	default boolean canRefreshChildFolder(String folderName) throws RepositoryException {
		return canRefreshChild(folderName);
	}

	default boolean canRefreshChildData(String dataName) throws RepositoryException {
		return canRefreshChild(dataName);
	}
}
