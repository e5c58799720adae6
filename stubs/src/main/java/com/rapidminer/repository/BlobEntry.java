// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.repository;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An entry holding raw bytes.
 */
public interface BlobEntry extends DataEntry {

	InputStream openInputStream() throws RepositoryException;

	OutputStream openOutputStream(String mimeType) throws RepositoryException;

	String getMimeType();
}
