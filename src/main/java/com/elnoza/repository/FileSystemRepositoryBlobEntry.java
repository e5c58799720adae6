/*
 * Repository entry for an arbitrary binary file: buffered streams read and write the file
 * directly, and the content type is reported as a generic binary type. Folders also use it for
 * files whose extension matches no other entry kind.
 */
package com.elnoza.repository;

import com.rapidminer.repository.BlobEntry;
import com.rapidminer.repository.RepositoryException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class FileSystemRepositoryBlobEntry extends AbstractFileSystemRepositoryEntry implements BlobEntry {

	public FileSystemRepositoryBlobEntry(String name, Path child, FileSystemRepositoryFolder parent, FileSystemRepository repository) {
		super(name, child, parent, repository);
	}

	@Override
	public InputStream openInputStream() throws RepositoryException {
		try {
			return new BufferedInputStream(Files.newInputStream(entryPath, StandardOpenOption.READ));
		} catch (IOException e) {
			// Open failures are wrapped in a RepositoryException carrying the path and the cause's
			// message.
			throw new RepositoryException("Cannot open stream from '" + entryPath.toString() + "': " + e.getMessage(), e);
		}
	}

	@Override
	public OutputStream openOutputStream(String mimeType) throws RepositoryException {
		// Writes are refused on a read-only repository before any file is opened; CREATE recreates
		// the file if it was removed meanwhile.
		if (isReadOnly()) {
			throw new RepositoryException("Cannot write into read-only repository.");
		}
		try {
			// TRUNCATE_EXISTING drops the old content, so shorter content leaves no stale bytes.
			return new BufferedOutputStream(Files.newOutputStream(entryPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING));
		} catch (IOException e) {
			throw new RepositoryException("Cannot open stream for '" + entryPath.toString() + "': " + e.getMessage(), e);
		}
	}

	@Override
	public String getMimeType() {
		return "binary/octet";
	}

	@Override
	public String getType() {
		return "blob";
	}
}
