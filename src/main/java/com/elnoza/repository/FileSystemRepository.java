/*
 * Root of a file-system repository: it is itself the top folder, with its parent null and its
 * repository field pointing to itself, plus its own name, read-only flag, icon and listener list.
 * Construction ends with refresh, which scans the root path and builds the whole folder tree at
 * once. Location lookups are delegated to the global RepositoryManager, and the repository is
 * neither saved to XML nor configurable.
 */
package com.elnoza.repository;

import com.rapidminer.repository.Entry;
import com.rapidminer.repository.MalformedRepositoryLocationException;
import com.rapidminer.repository.Repository;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryListener;
import com.rapidminer.repository.RepositoryLocation;
import com.rapidminer.repository.RepositoryManager;
import com.rapidminer.repository.gui.RepositoryConfigurationPanel;

import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FileSystemRepository extends FileSystemRepositoryFolder implements Repository {

	private String description;
	private FileSystem fileSystem;
	private List<RepositoryListener> listeners = new LinkedList<RepositoryListener>();
	private String name;
	private boolean isReadOnly = false;
	private String iconName = "cabinet_open.png";

	public FileSystemRepository(FileSystem fileSystem, Path entry, String name) throws RepositoryException {
		// Without an explicit flag, the repository is read-only exactly when the underlying file
		// system is.
		this(fileSystem, entry, name, fileSystem.isReadOnly());
	}

	public FileSystemRepository(FileSystem fileSystem, Path entry, String name, boolean isReadOnly) throws RepositoryException {
		this(fileSystem, entry, name, "cabinet_open.png", isReadOnly);
	}

	public FileSystemRepository(FileSystem fileSystem, Path entry, String name, String iconName, boolean isReadOnly) throws RepositoryException {
		// The superclass gets null for the repository because this object is not finished yet; the
		// field is set to this right after.
		super(name, entry, null, null);
		this.iconName = iconName;
		this.repository = this;
		this.fileSystem = fileSystem;
		this.name = name;
		this.isReadOnly = isReadOnly;
		// refresh must run after repository is set, since it hands that field to every child entry
		// it creates.
		this.refresh();
	}

	@Override
	public Entry locate(String entry) throws RepositoryException {
		return RepositoryManager.getInstance(null).locate(this, entry, false);
	}

	@Override
	public String getState() {
		// The state follows whether the FileSystem is still open; closing it makes the repository
		// report unavailable.
		return fileSystem.isOpen() ? "available" : "unavailable";
	}

	@Override
	public String getIconName() {
		return iconName;
	}

	@Override
	public RepositoryLocation getLocation() {
		try {
			// The root's location is the repository name with an empty path.
			return new RepositoryLocation(getName(), new String[0]);
		} catch (MalformedRepositoryLocationException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Element createXML(Document doc) {
		return null;
	}

	@Override
	public boolean shouldSave() {
		return false;
	}

	@Override
	public void postInstall() {
	}

	@Override
	public void preRemove() {
	}

	@Override
	public boolean isConfigurable() {
		return false;
	}

	@Override
	public RepositoryConfigurationPanel makeConfigurationPanel() {
		return null;
	}

	@Override
	public void addRepositoryListener(RepositoryListener l) {
		listeners.add(l);
	}

	@Override
	public void removeRepositoryListener(RepositoryListener l) {
		listeners.remove(l);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isReadOnly() {
		return isReadOnly;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean supportsConnections() {
		return true;
	}
}
