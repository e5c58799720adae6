/*
 * A blob stored on a WebDAV server through a Sardine client. The first constructor creates a new
 * entry and uploads an empty resource at once; the second rebuilds an entry from a listed
 * DavResource, taking size, creation date and content type from it. Content is read by streaming a
 * GET and written by buffering in memory until close, which uploads the bytes and patches the type
 * and description properties. upload then updates the size and mime type held here.
 */
package com.elnoza.repository;

import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.rapidminer.repository.BlobEntry;
import com.rapidminer.repository.RepositoryException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A blob in a {@link WebDAVRepository}: a resource holding the bytes as they are. What is written
 * to its output stream is uploaded when the stream is closed.
 */
public class WebDAVBinaryEntry extends WebDAVEntry implements BlobEntry {

	private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

	private long date;

	private long size;

	private String mimeType;

	public WebDAVBinaryEntry(WebDAVRepository repository, Sardine sardine, WebDAVFolder containingFolder, String entryName, String owner, String description,
			long date, boolean isReadOnly) throws RepositoryException {
		super(repository, sardine, containingFolder, entryName, "blob", owner, description, isReadOnly);
		this.date = date;
		// The resource, with its type and description properties, exists on the server once the
		// constructor returns; a failed upload makes the constructor throw.
		upload(new byte[0], DEFAULT_MIME_TYPE);
	}

	public WebDAVBinaryEntry(WebDAVRepository repository, Sardine sardine, WebDAVFolder containingFolder, DavResource resource) {
		// Type and description come from the resource's custom properties; the owner is unknown
		// here and set to null, and the entry is writable.
		super(repository, sardine, containingFolder, resource.getName(), resource.getCustomPropsNS().get(QNAME_TYPE), null,
				resource.getCustomPropsNS().get(QNAME_DESCRIPTION), false);
		size = resource.getContentLength();
		date = resource.getCreation().getTime();
		mimeType = resource.getContentType();
	}

	private void upload(byte[] content, String contentType) throws RepositoryException {
		try {
			sardine.put(getDAVURL(), content, contentType);
			Map<QName, String> properties = new HashMap<QName, String>();
			properties.put(QNAME_TYPE, type);
			properties.put(QNAME_DESCRIPTION, description);
			// The PUT comes first so the resource exists before its type and description
			// properties are set on it.
			sardine.patch(getDAVURL(), properties);
		} catch (IOException e) {
			throw new RepositoryException("Couldn't store blob in DAV.", e);
		}
		// Size and mime type change only after both calls succeed; on failure they keep their old
		// values.
		size = content.length;
		mimeType = contentType;
	}

	@Override
	public InputStream openInputStream() throws RepositoryException {
		try {
			return sardine.get(getDAVURL());
		} catch (IOException e) {
			throw new RepositoryException("Cannot read from DAV Resource.", e);
		}
	}

	@Override
	public OutputStream openOutputStream(final String mimeType) throws RepositoryException {
		return new ByteArrayOutputStream() {

			@Override
			public void close() throws IOException {
				try {
					// Everything written is sent in one PUT at close, with
					// application/octet-stream when no mime type is given. Each call to close
					// uploads again.
					upload(toByteArray(), mimeType == null ? DEFAULT_MIME_TYPE : mimeType);
				} catch (RepositoryException e) {
					// close may throw only IOException, so the repository error is wrapped.
					throw new IOException(e.getMessage(), e);
				}
			}
		};
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public long getDate() {
		return date;
	}

	@Override
	public int getRevision() {
		// Revisions are not tracked; every entry reports 0.
		return 0;
	}

	@Override
	public long getSize() {
		return size;
	}
}
