package com.elnoza.objects;

import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.nio.file.FileObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A file object whose content comes from a source stream that is opened anew for every read. A
 * file is only written, to a temporary file, when one is asked for.
 */
public abstract class AbstractTemporaryFileObject extends FileObject {

	private static final long serialVersionUID = 1L;

	private transient File temporaryFile;

	/**
	 * A new stream of the content.
	 */
	protected abstract InputStream openSourceStream() throws OperatorException;

	@Override
	public InputStream openStream() throws OperatorException {
		return openSourceStream();
	}

	@Override
	public synchronized File getFile() throws OperatorException {
		if (temporaryFile == null) {
			try (InputStream in = openSourceStream()) {
				File file = File.createTempFile("rm_fileobject_", ".temp");
				file.deleteOnExit();
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				temporaryFile = file;
			} catch (IOException e) {
				throw new UserError(null, e, 303, System.getProperty("java.io.tmpdir"), e.getMessage());
			}
		}
		return temporaryFile;
	}

	@Override
	public long getLength() throws OperatorException {
		return getFile().length();
	}
}
