/*
 * Keeps an IOObject in two files. storeData writes the serialized object to the entry path and
 * then its metadata, derived from the object, to a sibling file named after the entry;
 * retrieveData and retrieveMetaData read each back on its own. All format handling goes through
 * the four protected read and write hooks, so a subclass that overrides a writer must also
 * override the matching reader. getObjectClass reads only the metadata file, so the class is known
 * without deserializing the object.
 */
package com.elnoza.repository;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.tools.IOObjectSerializer;
import com.rapidminer.repository.IOObjectEntry;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.tools.ProgressListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stores an object in its entry file, a {@code .ioo} file, and the object's metadata beside it in a
 * {@code .ioo_md} file of the same name. Subclasses change how both are written and read.
 */
public class FileSystemRepositoryIOObjectEntry extends AbstractFileSystemRepositoryEntry implements IOObjectEntry {

	public FileSystemRepositoryIOObjectEntry(String name, Path entry, FileSystemRepositoryFolder parent, FileSystemRepository repository) {
		super(name, entry, parent, repository);
	}

	private Path getMetaDataPath() {
		// Built from the entry's name rather than the data file's name, so an entry named x gets
		// x.ioo_md next to its data file.
		return entryPath.resolveSibling(name + ".ioo_md");
	}

	@Override
	public IOObject retrieveData(ProgressListener l) throws RepositoryException {
		try (InputStream in = new BufferedInputStream(Files.newInputStream(entryPath))) {
			return readDataFromFile(in);
		} catch (IOException e) {
			throw new RepositoryException("Cannot read object from '" + entryPath + "': " + e.getMessage(), e);
		}
	}

	@Override
	public MetaData retrieveMetaData() throws RepositoryException {
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(Files.newInputStream(getMetaDataPath())))) {
			return readMetaDataObject(in);
		} catch (IOException | ClassNotFoundException e) {
			throw new RepositoryException("Cannot read metadata of '" + entryPath + "': " + e.getMessage(), e);
		}
	}

	@Override
	public Class<? extends IOObject> getObjectClass() {
		try {
			return retrieveMetaData().getObjectClass();
		} catch (RepositoryException e) {
			// Any failure to read the metadata, including a missing .ioo_md file, reports the
			// class as unknown (null) instead of throwing.
			return null;
		}
	}

	@Override
	public void storeData(IOObject data, Operator callingOperator, ProgressListener l) throws RepositoryException {
		if (isReadOnly()) {
			throw new RepositoryException("Cannot store IOObject in read only repository.");
		}
		try {
			// The data stream is closed before the metadata file is opened, so each file is
			// flushed on its own; an IOException from either write becomes one
			// RepositoryException.
			try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(entryPath))) {
				writeDataToFile(data, out);
			}
			try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(Files.newOutputStream(getMetaDataPath())))) {
				// The metadata is derived from the stored object itself, so both files describe
				// the same object.
				writeMetaDataToFile(MetaData.forIOObject(data), out);
			}
		} catch (IOException e) {
			throw new RepositoryException("Cannot store object in '" + entryPath + "': " + e.getMessage(), e);
		}
		// -1 resets the size held by the base class after the files changed.
		size = -1;
	}

	protected void writeDataToFile(IOObject data, OutputStream fos) throws IOException {
		IOObjectSerializer.getInstance().serialize(fos, data);
	}

	protected void writeMetaDataToFile(MetaData md, ObjectOutputStream out) throws IOException {
		out.writeObject(md);
	}

	protected MetaData readMetaDataObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		return (MetaData) in.readObject();
	}

	protected IOObject readDataFromFile(InputStream fis) throws IOException {
		return (IOObject) IOObjectSerializer.getInstance().deserialize(fis);
	}

	@Override
	public String getType() {
		return "data";
	}
}
