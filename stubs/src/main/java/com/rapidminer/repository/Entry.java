// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.repository;

import java.util.Collection;

import javax.swing.Action;

/**
 * An entry of a repository: a folder or a data entry.
 */
public interface Entry {

	String getName();

	/** The kind of entry, e.g. folder, data, process or blob. */
	String getType();

	String getOwner();

	String getDescription();

	boolean isReadOnly();

	boolean rename(String newName) throws RepositoryException;

	boolean move(Folder newParent) throws RepositoryException;

	boolean move(Folder newParent, String newName) throws RepositoryException;

	/** The folder holding this entry, or null for a repository. */
	Folder getContainingFolder();

	boolean willBlock();

	RepositoryLocation getLocation();

	void delete() throws RepositoryException;

	Collection<Action> getCustomActions();
}
