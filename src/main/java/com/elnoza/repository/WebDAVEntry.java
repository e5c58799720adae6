/*
 * Shared base for the entries of a WebDAV-backed repository, each mapped to one resource URL built
 * from the root folder down through the parents. Name, type, owner and description are held in
 * fields set by the constructor, and renaming and moving are refused with a RepositoryException.
 * delete first removes the remote resources through the overridable deleteResources, then drops
 * the entry from its parent folder, so a failed network delete leaves the folder listing
 * unchanged.
 */
package com.elnoza.repository;

import com.github.sardine.Sardine;
import com.rapidminer.repository.Entry;
import com.rapidminer.repository.Folder;
import com.rapidminer.repository.MalformedRepositoryLocationException;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;

import javax.swing.Action;
import javax.xml.namespace.QName;

/**
 * Base of the entries of a {@link WebDAVRepository}. Each entry is a resource below the
 * repository's base URL; its type and description are kept as properties of that resource.
 */
public abstract class WebDAVEntry implements Entry {

	/**
	 * Custom WebDAV property under which a resource's entry type is stored; WebDAVBinaryEntry
	 * writes it on upload and reads it back when rebuilt from a listing.
	 */
	public static final QName QNAME_TYPE = new QName("http://vendor.example/namespaces/dav-repository", "type", "dr");

	/**
	 * Custom WebDAV property holding the entry's description, written and read the same way as
	 * QNAME_TYPE.
	 */
	public static final QName QNAME_DESCRIPTION = new QName("http://vendor.example/namespaces/dav-repository", "description", "dr");

	protected WebDAVRepository repository;

	protected Sardine sardine;

	protected String owner;

	protected String type;

	protected String description;

	/**
	 * Null only for the repository's root folder; getDAVURL and getLocation both treat null as the
	 * root.
	 */
	private final WebDAVFolder parent;

	private final String name;

	private final boolean readOnly;

	public WebDAVEntry(WebDAVRepository repository, Sardine sardine, WebDAVFolder parent, String name, String type, String owner, String description,
			boolean readOnly) {
		this.repository = repository;
		this.sardine = sardine;
		this.parent = parent;
		this.name = name;
		this.type = type;
		this.owner = owner;
		this.description = description;
		this.readOnly = readOnly;
	}

	/**
	 * The URL of this entry's resource: the repository's base URL for the root folder, otherwise the
	 * parent's URL and the encoded name.
	 */
	public String getDAVURL() {
		if (parent == null) {
			String baseURL = repository.getBaseURL();
			// A trailing slash is dropped so that appending "/" and a name never gives a double
			// slash; a base ending in "dav/" yields one ending in "dav".
			return baseURL.endsWith("/") ? baseURL.substring(0, baseURL.length() - 1) : baseURL;
		}
		try {
			// URLEncoder encodes for HTML forms and turns spaces into "+"; the replace makes them
			// %20 as URL paths need, so "my data" becomes "my%20data". A literal "+" in a name is
			// already encoded as %2B and is not affected.
			return parent.getDAVURL() + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// Every JVM supports UTF-8, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getOwner() {
		return owner;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	@Override
	public boolean rename(String newName) throws RepositoryException {
		throw new RepositoryException("WebDAV entries cannot be renamed.");
	}

	@Override
	public boolean move(Folder newParent) throws RepositoryException {
		throw new RepositoryException("WebDAV entries cannot be moved.");
	}

	@Override
	public boolean move(Folder newParent, String newName) throws RepositoryException {
		throw new RepositoryException("WebDAV entries cannot be moved.");
	}

	@Override
	public Folder getContainingFolder() {
		return parent;
	}

	/** Listing and reading go over the network. */
	@Override
	public boolean willBlock() {
		return true;
	}

	@Override
	public RepositoryLocation getLocation() {
		try {
			if (parent == null) {
				// The root maps to the repository's own location with an empty path.
				return new RepositoryLocation(repository.getName(), new String[0]);
			}
			return new RepositoryLocation(parent.getLocation(), name);
		} catch (MalformedRepositoryLocationException e) {
			// getLocation declares no checked exceptions, so the malformed location error is
			// rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void delete() throws RepositoryException {
		try {
			deleteResources();
		} catch (IOException e) {
			throw new RepositoryException("Cannot delete DAV resource.", e);
		}
		// Runs only after the remote delete succeeded, keeping the folder's list in step with the
		// server.
		parent.removeEntry(this);
	}

	/** Deletes the resources the entry is stored in: the one at its URL. */
	protected void deleteResources() throws IOException {
		// On a collection, a WebDAV DELETE also removes everything below it.
		sardine.delete(getDAVURL());
	}

	@Override
	public Collection<Action> getCustomActions() {
		return Collections.emptyList();
	}
}
