/*
 * Stores an operator's output object in a WebDAV repository as two resources side by side: the
 * serialized object at the entry URL plus '.ioobject', and its XML metadata at the URL plus
 * '.metadata'. Custom properties for type, description, class name and revision are attached to
 * the .ioobject resource only. One constructor writes a new entry at once through storeData; the
 * other wraps a resource found in a folder listing and reads its size and creation date from it.
 * Reads and deletes rebuild both URLs from getDAVURL, and the object class is fetched by a
 * property lookup and cached.
 */
package com.elnoza.repository;

import com.gc.iotools.stream.os.OutputStreamToInputStream;
import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.tools.IOObjectSerializer;
import com.rapidminer.repository.IOObjectEntry;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.tools.ProgressListener;
import com.rapidminer.tools.XMLSerialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class WebDAVObjectEntry extends WebDAVEntry implements IOObjectEntry {

	private static final String SUFFIX_METADATA = ".metadata";

	private static final String SUFFIX_IOOBJECT = ".ioobject";

	/**
	 * Property holding the fully qualified class name of the stored object, read back by
	 * getObjectClass.
	 */
	public static final QName QNAME_CLASS = new QName("http://vendor.example/namespaces/dav-repository", "class", "dr");

	public static final QName QNAME_METADATA = new QName("http://vendor.example/namespaces/dav-repository", "metadata", "dr");

	/**
	 * Written by storeData from the revision field, which stays 0 in this class.
	 */
	public static final QName QNAME_REVISION = new QName("http://vendor.example/namespaces/dav-repository", "revision", "dr");

	public static final Charset META_DATA_ENCODING = Charset.forName("UTF-8");

	/**
	 * Milliseconds since the epoch: the caller's time for new entries, the server's creation time
	 * for listed ones.
	 */
	private long date;

	private int revision;

	/**
	 * Content length of the listed .ioobject resource; 0 for entries made through the storing
	 * constructor.
	 */
	private long size;

	/**
	 * Cached result of getObjectClass; null until a lookup succeeds.
	 */
	private Class objectClass = null;

	/**
	 * The date is set before storeData runs, and the storing happens inside the constructor, so a
	 * failed upload throws and no entry object results.
	 */
	public WebDAVObjectEntry(IOObject object, Operator operator, ProgressListener listener, WebDAVRepository repository, Sardine sardine,
			WebDAVFolder containingFolder, String entryName, String owner, String description, long date, boolean isReadOnly) throws RepositoryException {
		super(repository, sardine, containingFolder, entryName, "data", owner, description, isReadOnly);
		this.date = date;
		storeData(object, operator, listener);
	}

	public WebDAVObjectEntry(WebDAVRepository repository, Sardine sardine, WebDAVFolder containingFolder, DavResource resource) {
		// Strips the .ioobject suffix so that getDAVURL plus a suffix rebuilds each resource URL;
		// for example 'sales.ioobject' becomes 'sales'. The type comes from the resource's
		// property, not the constant 'data'.
		super(repository, sardine, containingFolder, resource.getName().replaceFirst("\\.ioobject$", ""), resource.getCustomPropsNS().get(QNAME_TYPE), null,
				resource.getCustomPropsNS().get(QNAME_DESCRIPTION), false);
		try {
			// The owner stays null when the ACL cannot be read.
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
	public IOObject retrieveData(ProgressListener l) throws RepositoryException {
		// The try block closes the stream whether or not deserialization succeeds.
		try (InputStream in = sardine.get(getDAVURL() + SUFFIX_IOOBJECT)) {
			return (IOObject) IOObjectSerializer.getInstance().deserialize(in);
		} catch (IOException e) {
			throw new RepositoryException("Cannot read from DAV Resource." , e);
		}
	}

	@Override
	public MetaData retrieveMetaData() throws RepositoryException {
		try (InputStream in = sardine.get(getDAVURL() + SUFFIX_METADATA)) {
			return (MetaData) XMLSerialization.getXMLSerialization().fromXML(in);
		} catch (IOException e) {
			throw new RepositoryException("Cannot read from DAV Resource." , e);
		}
	}

	@Override
	public Class<? extends IOObject> getObjectClass() {
		// Asks the server for the class property with depth 0, meaning the .ioobject resource
		// alone, and loads the name with this class's own class loader. Any failure leaves the
		// field null, so the next call asks again.
		if (objectClass == null) {
			try {
				List<DavResource> resource = sardine.propfind(getDAVURL() + SUFFIX_IOOBJECT, 0, Collections.singleton(QNAME_CLASS));
				if (resource.size() == 1) {
					DavResource t = resource.get(0);
					String className = t.getCustomPropsNS().get(QNAME_CLASS);
					try {
						objectClass = getClass().getClassLoader().loadClass(className);
					} catch (ClassNotFoundException e) {
					}
				}
			} catch (IOException e) {
			}
		}
		return objectClass;
	}

	@Override
	protected void deleteResources() throws IOException {
		// Both companion resources are removed, the object first.
		sardine.delete(getDAVURL() + SUFFIX_IOOBJECT);
		sardine.delete(getDAVURL() + SUFFIX_METADATA);
	}

	@Override
	public void storeData(IOObject data, Operator callingOperator, ProgressListener l) throws RepositoryException {
		// the serialized stream is uploaded while it is being written
		try (OutputStreamToInputStream<Void> out = new OutputStreamToInputStream<Void>() {
			@Override
			protected Void doRead(InputStream istream) throws Exception {
				sardine.put(getDAVURL() + SUFFIX_IOOBJECT, istream);
				return null;
			}
		}) {
			// Leaving the try block closes out, which ends the input that the put in doRead is
			// reading from.
			IOObjectSerializer.getInstance().serialize(out, data);
		} catch (Exception e) {
			throw new RepositoryException("Couldn't store data in DAV" , e);
		}
		Map<QName, String> properties = new HashMap<QName, String>();
		// The metadata is derived from the object itself, so it describes the data just uploaded.
		MetaData metaData = MetaData.forIOObject(data);
		try (OutputStreamToInputStream<Void> out = new OutputStreamToInputStream<Void>() {
			@Override
			protected Void doRead(InputStream istream) throws Exception {
				sardine.put(getDAVURL() + SUFFIX_METADATA, istream);
				return null;
			}
		}) {
			XMLSerialization.getXMLSerialization().writeXML(metaData, out);
		} catch (Exception e) {
			throw new RepositoryException("Couldn't serialize metadata for storage.", e);
		}
		// These properties go onto the .ioobject resource after both uploads, so an earlier
		// failure throws before any of them is written.
		properties.put(QNAME_TYPE, type);
		properties.put(QNAME_DESCRIPTION, description);
		properties.put(QNAME_CLASS, data.getClass().getName());
		properties.put(QNAME_REVISION, Integer.toString(revision));
		try {
			sardine.patch(getDAVURL() + SUFFIX_IOOBJECT, properties);
		} catch (IOException e) {
			throw new RepositoryException("Couldn't store metadata in DAV." , e);
		}
	}

}
