/*
 * Exposes a WebDAV server as a repository by holding a single root folder and forwarding every
 * folder-level call to it; the root's Sardine client is created once from the username and
 * password. Listeners registered here are notified by the fire methods, which the folder class
 * calls when children are added, removed or reloaded. The root itself cannot be renamed, moved or
 * deleted, and it reports its state as online without checking the server.
 */
package com.elnoza.repository;

import com.github.sardine.SardineFactory;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Operator;
import com.rapidminer.repository.BlobEntry;
import com.rapidminer.repository.DataEntry;
import com.rapidminer.repository.Entry;
import com.rapidminer.repository.Folder;
import com.rapidminer.repository.IOObjectEntry;
import com.rapidminer.repository.ProcessEntry;
import com.rapidminer.repository.Repository;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryListener;
import com.rapidminer.repository.RepositoryLocation;
import com.rapidminer.repository.RepositoryManager;
import com.rapidminer.repository.gui.RepositoryConfigurationPanel;
import com.rapidminer.tools.ProgressListener;

import java.util.Collection;
import java.util.List;

import javax.swing.Action;
import javax.swing.event.EventListenerList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WebDAVRepository implements Repository {
	
	/**
	 * getListeners returns a new array on each call, so a listener that unregisters during a
	 * notification does not disturb the loop over that array.
	 */
	private final EventListenerList listeners = new EventListenerList();

	private String name;

	private String username;
	
	private String password;

	private String baseURL;

	private WebDAVFolder rootFolder;

	/**
	 * The name parameter goes to the root folder, which getName reads back; no request reaches the
	 * server here, since the root constructor creates nothing.
	 */
	public WebDAVRepository(String name, String baseURL, String username, String password) throws RepositoryException {
		this.username = username;
		this.password = password;
		this.baseURL = baseURL;
		rootFolder = new WebDAVFolder(this, SardineFactory.begin(username, password), name);
	}
	
	@Override
	public void addRepositoryListener(RepositoryListener l) {
		listeners.add(RepositoryListener.class, l);
	}

	@Override
	public void removeRepositoryListener(RepositoryListener l) {
		listeners.remove(RepositoryListener.class, l);
	}

	protected void fireEntryRenamed(Entry entry) {
		// Renames are reported to listeners as a generic entry change.
		for(RepositoryListener l : listeners.getListeners(RepositoryListener.class)) {
			l.entryChanged(entry);
		}
	}

	protected void fireEntryAdded(Entry newEntry, Folder parent) {
		for(RepositoryListener l : listeners.getListeners(RepositoryListener.class)) {
			l.entryAdded(newEntry, parent);
		}
	}

	public void fireRefreshed(Folder folder) {
		for(RepositoryListener l : listeners.getListeners(RepositoryListener.class)) {
			l.folderRefreshed(folder);
		}
	}

	/**
	 * index is the child's position in the parent's combined listing, subfolders first, as
	 * WebDAVFolder.removeEntry computes it.
	 */
	protected void fireEntryRemoved(Entry removedEntry, Folder parent, int index) {
		for(RepositoryListener l : listeners.getListeners(RepositoryListener.class)) {
			l.entryRemoved(removedEntry, parent, index);
		}
	}
	
	@Override
	public Entry locate(String entry) throws RepositoryException {
		// Path resolution is handed to the repository manager, starting from this repository.
		return RepositoryManager.getInstance(null).locate(this, entry, false);
	}

	@Override
	public String getState() {
		// A constant that is not derived from any request to the server.
		return "online";
	}

	@Override
	public String getIconName() {
		return null;
	}

	public String getBaseURL() {
		return baseURL;
	}

	@Override
	public Element createXML(Document doc) {
		return null;
	}

	@Override
	public boolean shouldSave() {
		return true;
	}

	@Override
	public void postInstall() {
	}

	@Override
	public void preRemove() {
	}

	@Override
	public boolean isConfigurable() {
		return true;
	}

	@Override
	public RepositoryConfigurationPanel makeConfigurationPanel() {
		return null;
	}
	
	public String getUsername() {
		return username;
	}

	/**
	 * Each of these reads from the root folder's cache, loading it from the server on first use.
	 */
	@Override
	public List<DataEntry> getDataEntries() throws RepositoryException {
		return rootFolder.getDataEntries();
	}

	@Override
	public List<Folder> getSubfolders() throws RepositoryException {
		return rootFolder.getSubfolders();
	}

	@Override
	public void refresh() throws RepositoryException {
		// Clears the root's cached children and fires a refresh event for the root folder.
		rootFolder.refresh();
	}

	@Override
	public boolean containsEntry(String name) throws RepositoryException {
		return rootFolder.containsEntry(name);
	}

	@Override
	public Folder createFolder(String name) throws RepositoryException {
		return rootFolder.createFolder(name);
	}

	@Override
	public IOObjectEntry createIOObjectEntry(String name, IOObject ioobject, Operator callingOperator, ProgressListener progressListener)
			throws RepositoryException {
		return rootFolder.createIOObjectEntry(name, ioobject, callingOperator, progressListener);
	}

	@Override
	public ProcessEntry createProcessEntry(String name, String processXML) throws RepositoryException {
		return rootFolder.createProcessEntry(name, processXML);
	}

	@Override
	public BlobEntry createBlobEntry(String name) throws RepositoryException {
		return rootFolder.createBlobEntry(name);
	}

	@Override
	public boolean canRefreshChild(String childName) throws RepositoryException {
		return rootFolder.canRefreshChild(childName);
	}

	/**
	 * The root folder keeps the name given to the constructor; its type is 'folder', and its owner
	 * and description are empty strings.
	 */
	@Override
	public String getName() {
		return rootFolder.getName();
	}

	@Override
	public String getType() {
		return rootFolder.getType();
	}

	@Override
	public String getOwner() {
		return rootFolder.getOwner();
	}

	@Override
	public String getDescription() {
		return rootFolder.getDescription();
	}

	@Override
	public boolean isReadOnly() {
		return rootFolder.isReadOnly();
	}

	@Override
	public boolean rename(String newName) throws RepositoryException {
		// Structural changes to the root are refused with an exception rather than a false result.
		throw new RepositoryException("Root cannot be renamed.");
	}

	@Override
	public boolean move(Folder newParent) throws RepositoryException {
		throw new RepositoryException("Root cannot be moved.");
	}

	@Override
	public boolean move(Folder newParent, String newName) throws RepositoryException {
		throw new RepositoryException("Root cannot be moved.");
	}

	@Override
	public Folder getContainingFolder() {
		// Null marks this as the top of the hierarchy.
		return null;
	}

	@Override
	public boolean willBlock() {
		return rootFolder.willBlock();
	}

	@Override
	public RepositoryLocation getLocation() {
		return rootFolder.getLocation();
	}

	@Override
	public void delete() throws RepositoryException {
		throw new RepositoryException("Root cannot be deleted.");
	}

	@Override
	public Collection<Action> getCustomActions() {
		return rootFolder.getCustomActions();
	}

}
