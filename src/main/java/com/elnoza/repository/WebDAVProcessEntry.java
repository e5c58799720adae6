/*
 * Keeps a process definition as one UTF-8 XML resource at the entry's WebDAV URL, with type and
 * description attached as custom properties. The storing constructor writes the XML at once
 * through storeXML. The listing constructor wraps an existing resource, taking name, type,
 * description, size and creation date from it and the owner from its ACL. retrieveXML reads the
 * whole resource back into a string.
 */
package com.elnoza.repository;

import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.rapidminer.repository.ProcessEntry;
import com.rapidminer.repository.RepositoryException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.io.IOUtils;

public class WebDAVProcessEntry extends WebDAVEntry implements ProcessEntry {

	public static final Charset PROCESS_ENCODING = Charset.forName("UTF-8");

	private long date;

	private int revision;

	private long size;

	/**
	 * Creating an entry uploads it at once, so a failed put or property patch aborts construction.
	 */
	public WebDAVProcessEntry(String processXML, WebDAVRepository repository, Sardine sardine, WebDAVFolder containingFolder, String entryName, String owner,
			String description, long date, boolean isReadOnly) throws RepositoryException {
		super(repository, sardine, containingFolder, entryName, "process", owner, description, isReadOnly);
		this.date = date;
		storeXML(processXML);
	}

	public WebDAVProcessEntry(WebDAVRepository repository, Sardine sardine, WebDAVFolder containingFolder, DavResource resource) {
		// The resource name is used unchanged, unlike object entries, because the process lives at
		// the entry URL itself without a suffix.
		super(repository, sardine, containingFolder, resource.getName(), resource.getCustomPropsNS().get(QNAME_TYPE), null,
				resource.getCustomPropsNS().get(QNAME_DESCRIPTION), false);
		try {
			// The owner stays null if the ACL request fails.
			owner = sardine.getAcl(getDAVURL()).getOwner();
		} catch (IOException e) {
		}
		size = resource.getContentLength();
		date = resource.getCreation().getTime();
	}

	@Override
	public long getDate() {
		return date;
	}

	@Override
	public int getRevision() {
		return revision;
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public String retrieveXML() throws RepositoryException {
		try (InputStream in = sardine.get(getDAVURL())) {
			// The same charset is used for writing and reading, so non-ASCII characters survive a
			// round trip.
			return IOUtils.toString(in, PROCESS_ENCODING);
		} catch (IOException e) {
			throw new RepositoryException("Couldn't read process from DAV" , e);
		}
	}

	@Override
	public void storeXML(String xml) throws RepositoryException {
		try {
			// The content is put first so that the resource exists when its properties are
			// patched.
			sardine.put(getDAVURL(), xml.getBytes(PROCESS_ENCODING));
		} catch (IOException e) {
			throw new RepositoryException("Couldn't store process in DAV" , e);
		}
		Map<QName, String> properties = new HashMap<QName, String>();
		properties.put(QNAME_TYPE, type);
		properties.put(QNAME_DESCRIPTION, description);
		try {
			sardine.patch(getDAVURL(), properties);
		} catch (IOException e) {
			throw new RepositoryException("Couldn't store metadata in DAV." , e);
		}
	}

}
