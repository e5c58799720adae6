/*
 * Represents one folder of a WebDAV-backed repository, caching its children in two lazily loaded
 * lists, data entries and subfolders, each guarded by its own lock object. getDataEntries and
 * getSubfolders each issue a depth-1 listing through the Sardine client and split the result by
 * resource type. The child objects they build register through addEntry, which also notifies
 * repository listeners. The create methods first force the matching list to load, then build the
 * child and append it. refresh discards both caches so the next read reloads them, while
 * removeEntry only edits the caches and reports the removed position.
 */
package com.elnoza.repository;

import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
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
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

public class WebDAVFolder extends WebDAVEntry implements Folder {

	/**
	 * Resource type a server reports for a collection; a listed resource whose only resource type
	 * equals this is treated as a subfolder, any other as a data entry.
	 */
	public static final QName QNAME_FOLDER = new QName("DAV:", "collection", "d");

	/**
	 * Guards entries; where both locks are held at once, as in removeEntry, subfoldersLock is
	 * taken first.
	 */
	protected Object entriesLock = new Object();

	/**
	 * Cached data entries; null means not loaded yet, so the next getDataEntries fetches them from
	 * the server.
	 */
	protected LinkedList<DataEntry> entries = null;

	protected Object subfoldersLock = new Object();

	/**
	 * Cached subfolders; null means the next getSubfolders lists the server again.
	 */
	protected LinkedList<Folder> subfolders = null;

	/**
	 * Builds the root folder: no parent, empty owner and description, writable, and unlike the
	 * other constructors it sends nothing to the server.
	 */
	public WebDAVFolder(WebDAVRepository repository, Sardine sardine, String name) {
		super(repository, sardine, null, name, "folder", "" , "", false);
	}

	/**
	 * Creates a new folder on the server; if the directory cannot be created the constructor
	 * throws, so no object for a missing directory is returned.
	 */
	public WebDAVFolder(WebDAVRepository repository, Sardine sardine, WebDAVFolder containingFolder, String entryName, String owner, String description,
			boolean isReadOnly) throws RepositoryException {
		super(repository, sardine, containingFolder, entryName, "folder", owner, description, isReadOnly);
		try {
			sardine.createDirectory(getDAVURL());
		} catch (IOException e) {
			throw new RepositoryException("Cannot create direcotry." , e);
		}
	}

	/**
	 * Wraps a folder found in a listing, taking its name and description property; the owner comes
	 * from the resource's ACL and stays null if that request fails.
	 */
	public WebDAVFolder(WebDAVRepository repository, Sardine sardine, WebDAVFolder containingFolder, DavResource description) {
		super(repository, sardine, containingFolder, description.getName(), "folder", null, description.getCustomPropsNS().get(QNAME_DESCRIPTION), false);
		try {
			owner = sardine.getAcl(getDAVURL()).getOwner();
		} catch (IOException e) {
		}
	}

	/**
	 * Loads on the first call and afterwards serves the cache. Resources without the type property
	 * are skipped, which covers the .metadata companion of object entries, since storeData patches
	 * properties only onto the .ioobject resource. The property value picks the class ('data',
	 * 'blob' or 'process'), and any other value aborts the whole load. On any failure the cache is
	 * reset to null, so a later call retries from scratch instead of returning a partial list.
	 */
	@Override
	public List<DataEntry> getDataEntries() throws RepositoryException {
		synchronized (entriesLock) {
			if (entries == null) {
				entries = new LinkedList<DataEntry>();
				try {
					List<DavResource> entryDescriptions = sardine.list(getDAVURL(), 1, true);
					// the first resource listed is this folder itself
					entryDescriptions.remove(0);
					for (DavResource entryDescription : entryDescriptions) {
						// Skips subfolders; a resource counts as a folder only if the collection
						// type is its sole resource type.
						if (!(entryDescription.getResourceTypes().size() == 1 && entryDescription.getResourceTypes().get(0).equals(QNAME_FOLDER))) {
							String typeString = entryDescription.getCustomPropsNS().get(QNAME_TYPE);
							if (typeString != null) {
								
								switch (typeString) {
								case "data":
									// addEntry takes entriesLock again, which works because Java
									// monitors are reentrant, and it fires an entryAdded event for
									// each child as it is loaded.
									addEntry(new WebDAVObjectEntry(repository, sardine, this, entryDescription));
									break;
								case "blob":
									addEntry(new WebDAVBinaryEntry(repository, sardine, this, entryDescription));
									break;
								case "process":
									addEntry(new WebDAVProcessEntry(repository, sardine, this, entryDescription));
									break;
								default:
									throw new RepositoryException("Unknown data type");
								}
							}
						}
					}
				} catch (IOException e) {
					entries = null;
					throw new RepositoryException("Cannot connect to repository." , e);
				} catch (RepositoryException e) {
					entries = null;
					throw e;
				}
			}
			// The caller gets a read-only view of the live cache, so later adds and removals
			// through this folder show through it.
			return Collections.unmodifiableList(entries);
		}
	}

	/**
	 * Same lazy loading as getDataEntries, keeping only resources whose sole type is the
	 * collection; an IOException resets the cache so the next call lists again.
	 */
	@Override
	public List<Folder> getSubfolders() throws RepositoryException {
		synchronized (subfoldersLock) {
			if (subfolders == null) {
				subfolders = new LinkedList<Folder>();
				try {
					List<DavResource> entryDescriptions = sardine.list(getDAVURL(), 1, true);
					// the first resource listed is this folder itself
					entryDescriptions.remove(0);
					for (DavResource entryDescription : entryDescriptions) {
						if (entryDescription.getResourceTypes().size() == 1 && entryDescription.getResourceTypes().get(0).equals(QNAME_FOLDER)) {
							addEntry(new WebDAVFolder(repository, sardine, this, entryDescription));
						}
					}
				} catch (IOException e) {
					subfolders = null;
					throw new RepositoryException("Cannot connect to repository." , e);
				}
			}
			return Collections.unmodifiableList(subfolders);
		}
	}

	/**
	 * Drops both caches under their own locks, then notifies listeners; the server is queried
	 * again on the next read, not here.
	 */
	@Override
	public void refresh() throws RepositoryException {
		synchronized (entriesLock) {
			entries = null;
		}
		synchronized (subfoldersLock) {
			subfolders = null;
		}
		repository.fireRefreshed(this);
	}

	/**
	 * Looks first among data entries, then among subfolders, loading either list if needed; names
	 * are compared exactly, so 'Data' does not match 'data'.
	 */
	@Override
	public boolean containsEntry(String name) throws RepositoryException {
		synchronized (entriesLock) {
			for (DataEntry entry : getDataEntries()) {
				if (entry.getName().equals(name)) {
					return true;
				}
			}
		}
		synchronized (subfoldersLock) {
			for (Folder entry : getSubfolders()) {
				if (entry.getName().equals(name)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public Folder createFolder(String name) throws RepositoryException {
		// the listing is read before the new entry joins it, so it is neither missing nor listed twice
		getSubfolders();
		// The constructor creates the directory on the server before the folder is cached; if that
		// fails nothing is added and no event fires.
		WebDAVFolder folder = new WebDAVFolder(repository, sardine, this, name, repository.getUsername(), null, false);
		synchronized (subfoldersLock){
			subfolders.add(folder);
		}
		// addEntry is not used here, so this is the single entryAdded event for the new folder.
		repository.fireEntryAdded(folder, this);
		return folder;
	}

	@Override
	public IOObjectEntry createIOObjectEntry(String name, IOObject ioobject, Operator callingOperator, ProgressListener progressListener)
			throws RepositoryException {
		// Ensures entries is non-null before the add below; the entry's constructor uploads the
		// object and its metadata before it is cached.
		getDataEntries();
		WebDAVObjectEntry entry = new WebDAVObjectEntry(ioobject, callingOperator, progressListener, repository, sardine, this, name, repository.getUsername(), "",
				System.currentTimeMillis(), false);
		synchronized (entriesLock) {
			entries.add(entry);
		}
		repository.fireEntryAdded(entry, this);
		return entry;
	}

	@Override
	public ProcessEntry createProcessEntry(String name, String processXML) throws RepositoryException {
		getDataEntries();
		// The constructor writes the process XML to the server, with the current time as the
		// entry's date.
		WebDAVProcessEntry entry = new WebDAVProcessEntry(processXML, repository, sardine, this, name, repository.getUsername(), "",
				System.currentTimeMillis(), false);
		synchronized (entriesLock) {
			entries.add(entry);
		}
		repository.fireEntryAdded(entry, this);
		return entry;
	}

	@Override
	public BlobEntry createBlobEntry(String name) throws RepositoryException {
		// Loads the listing first so entries is non-null when the new blob entry is appended.
		getDataEntries();
		WebDAVBinaryEntry entry = new WebDAVBinaryEntry(repository, sardine, this, name, repository.getUsername(), "",
				System.currentTimeMillis(), false);
		synchronized (entriesLock) {
			entries.add(entry);
		}
		repository.fireEntryAdded(entry, this);
		return entry;
	}

	/**
	 * Only children present in the cached or freshly loaded listing can be refreshed.
	 */
	@Override
	public boolean canRefreshChild(String childName) throws RepositoryException {
		return containsEntry(childName);
	}
	
	/**
	 * Removes a child from whichever cache holds it and reports its position; nothing is deleted
	 * on the server here. Lists that are not loaded are left alone, and if the entry is found in
	 * neither list no event fires. Example: with 3 subfolders and the entry at index 1 of the data
	 * entries, listeners receive index 4.
	 */
	public void removeEntry(WebDAVEntry webDAVEntry){
		
		int subfolderIndex = -1;
		int entriesIndex = -1;
		
		// subfoldersLock stays held across the data-entry step, so the subfolder count added to
		// the index cannot change in between.
		synchronized (subfoldersLock){
			if(subfolders != null){
				subfolderIndex  = subfolders.indexOf(webDAVEntry);
				if(subfolderIndex >= 0){
					subfolders.remove(subfolderIndex);
				}
			}
			synchronized (entriesLock){
				if(entries != null){
					entriesIndex = entries.indexOf(webDAVEntry);
					if(entriesIndex >= 0){
						entries.remove(entriesIndex);
						// data entries are listed after the subfolders
						if(subfolders != null){
							entriesIndex += subfolders.size();
						}
					}
				}
			}
		}
		
		if(subfolderIndex >= 0){
			repository.fireEntryRemoved(webDAVEntry, this, subfolderIndex);
		}else if(entriesIndex >= 0){
			repository.fireEntryRemoved(webDAVEntry, this, entriesIndex);
		}
		
	}

	/**
	 * The matching list must already be loaded. A folder goes to subfolders, and anything else
	 * must be a DataEntry or the cast fails.
	 */
	public void addEntry(WebDAVEntry entry) {
		if(entry instanceof WebDAVFolder){
			synchronized (subfoldersLock) {
				subfolders.add((WebDAVFolder)entry);
			}
			repository.fireEntryAdded(entry, this);
		}else {
			synchronized (entriesLock) {
				entries.add((DataEntry)entry);
			}
			repository.fireEntryAdded(entry, this);
		}
	}

}
