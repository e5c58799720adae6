/*
 * Reads and writes a process's XML as the whole content of the entry file, in UTF-8 in both
 * directions, so text stored here reads back unchanged. Storing refuses read-only repositories and
 * resets the size held by the base class.
 */
package com.elnoza.repository;

import com.rapidminer.repository.ProcessEntry;
import com.rapidminer.repository.RepositoryException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A process stored as its XML in a {@code .rmp} file.
 */
public class FileSystemRepositoryProcessEntry extends AbstractFileSystemRepositoryEntry implements ProcessEntry {

	public FileSystemRepositoryProcessEntry(String name, Path entry, FileSystemRepositoryFolder parent, FileSystemRepository repository) {
		super(name, entry, parent, repository);
	}

	@Override
	public String retrieveXML() throws RepositoryException {
		try {
			// The whole file is read into memory at once.
			return new String(Files.readAllBytes(entryPath), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RepositoryException("Cannot read process from '" + entryPath + "': " + e.getMessage(), e);
		}
	}

	@Override
	public void storeXML(String xml) throws RepositoryException {
		if (isReadOnly()) {
			throw new RepositoryException("Cannot store process in read only repository.");
		}
		try {
			// With no options, Files.write creates the file or truncates an existing one before
			// writing.
			Files.write(entryPath, xml.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RepositoryException("Cannot store process in '" + entryPath + "': " + e.getMessage(), e);
		}
		size = -1;
	}

	@Override
	public String getType() {
		return "process";
	}
}
