// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.nio.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.repository.BlobEntry;
import com.rapidminer.repository.Entry;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;

/**
 * A file object for a blob entry of a repository; it is copied to a temporary file when a file is
 * asked for.
 */
public class RepositoryBlobObject extends FileObject {

	private static final long serialVersionUID = 1L;

	private final RepositoryLocation location;
	private transient File file;

	public RepositoryBlobObject(RepositoryLocation location) {
		this.location = location;
	}

	private BlobEntry entry() throws OperatorException {
		try {
			Entry entry = location.locateEntry();
			if (entry instanceof BlobEntry) {
				return (BlobEntry) entry;
			}
		} catch (RepositoryException e) {
			throw new UserError(null, e, "repository_access_failed", location, e.getMessage());
		}
		throw new UserError(null, 319, location);
	}

	@Override
	public InputStream openStream() throws OperatorException {
		try {
			return entry().openInputStream();
		} catch (RepositoryException e) {
			throw new UserError(null, e, "repository_access_failed", location, e.getMessage());
		}
	}

	@Override
	public synchronized File getFile() throws OperatorException {
		if (file == null) {
			try (InputStream in = openStream()) {
				File temporary = File.createTempFile("rm_blob_", ".tmp");
				temporary.deleteOnExit();
				Files.copy(in, temporary.toPath(), StandardCopyOption.REPLACE_EXISTING);
				file = temporary;
			} catch (IOException e) {
				throw new UserError(null, e, 303, System.getProperty("java.io.tmpdir"), e.getMessage());
			}
		}
		return file;
	}

	@Override
	public long getLength() throws OperatorException {
		return entry().getSize();
	}

	@Override
	public String toString() {
		return "File " + location;
	}
}
