/*
 * Base class for repository entries backed by a path on a java.nio file system. File attributes
 * such as date, owner and size are read from the path on demand. Rename and move change the file
 * on disk and then refresh the repository, which rebuilds the folder tree with new entry objects.
 * Entries order by path, which folders use to sort their listings.
 */
package com.elnoza.repository;

import com.rapidminer.repository.DataEntry;
import com.rapidminer.repository.Folder;
import com.rapidminer.repository.MalformedRepositoryLocationException;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;

import javax.swing.Action;

public abstract class AbstractFileSystemRepositoryEntry implements DataEntry, Comparable<AbstractFileSystemRepositoryEntry> {

	protected Path entryPath;
	protected FileSystemRepository repository;
	protected FileSystemRepositoryFolder parent;
	protected String name;

	/**
	 * -1 marks a size not yet read; getSize caches the first result.
	 */
	protected long size = -1;

	public AbstractFileSystemRepositoryEntry(String name, Path entry, FileSystemRepositoryFolder parent, FileSystemRepository repository) {
		this.entryPath = entry;
		this.parent = parent;
		this.repository = repository;
		this.name = name;
	}

	@Override
	public long getDate() {
		try {
			return Files.getLastModifiedTime(entryPath).toMillis();
		} catch (IOException e) {
			// An unreadable path reports date 0 instead of failing.
			return 0;
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getOwner() {
		try {
			return Files.getOwner(entryPath).getName();
		} catch (IOException | UnsupportedOperationException e) {
			return "";
		}
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public boolean isReadOnly() {
		return repository.isReadOnly();
	}

	@Override
	public boolean rename(String newName) throws RepositoryException {
		try {
			// The new name is resolved in the parent's directory, so the entry stays in the same
			// folder; a failed move returns false without refreshing.
			Files.move(entryPath, parent.getPath().resolve(newName));
		} catch (IOException e) {
			return false;
		}
		// This object's own name and path are not updated; the refreshed tree holds a new entry
		// object for the renamed file.
		repository.refresh();
		return true;
	}

	@Override
	public boolean move(Folder newParent) throws RepositoryException {
		try {
			// The file keeps its current file name, extension included, in the new folder.
			Files.move(entryPath, ((FileSystemRepositoryFolder) newParent).getPath().resolve(entryPath.getFileName()));
		} catch (IOException e) {
			return false;
		}
		repository.refresh();
		return true;
	}

	@Override
	public boolean move(Folder newParent, String newName) throws RepositoryException {
		try {
			Files.move(entryPath, ((FileSystemRepositoryFolder) newParent).getPath().resolve(newName));
		} catch (IOException e) {
			return false;
		}
		repository.refresh();
		return true;
	}

	@Override
	public Folder getContainingFolder() {
		return parent;
	}

	@Override
	public boolean willBlock() {
		return false;
	}

	@Override
	public RepositoryLocation getLocation() {
		try {
			if (getContainingFolder() != null) {
				return new RepositoryLocation(getContainingFolder().getLocation(), getName());
			} else {
				// An entry without a parent sits at the repository root, so its location is the
				// repository name plus this name.
				return new RepositoryLocation(repository.getName(), new String[] { getName() });
			}
		} catch (MalformedRepositoryLocationException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void delete() throws RepositoryException {
		if (isReadOnly()) {
			throw new RepositoryException("Cannot delete an entry in a read-only repository.");
		}
		// The entry leaves the parent's lists before the file is deleted, so it is gone from the
		// listing even if Files.delete then throws.
		parent.delete(this);
		try {
			Files.delete(entryPath);
		} catch (IOException e) {
			throw new RepositoryException("Could not delete entry.", e);
		}
	}

	@Override
	public Collection<Action> getCustomActions() {
		return Collections.emptyList();
	}

	@Override
	public int getRevision() {
		return 0;
	}

	@Override
	public long getSize() {
		if (size == -1) {
			try (FileChannel channel = FileChannel.open(entryPath)) {
				size = channel.size();
			} catch (IOException e) {
				// A file that cannot be opened caches size 0, so later calls do not retry.
				size = 0;
			}
		}
		return size;
	}

	@Override
	public int compareTo(AbstractFileSystemRepositoryEntry o) {
		return entryPath.compareTo(o.entryPath);
	}

}
