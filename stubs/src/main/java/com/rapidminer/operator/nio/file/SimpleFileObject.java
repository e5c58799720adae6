// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.nio.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;

/**
 * A file object for a local file.
 */
public class SimpleFileObject extends FileObject {

	private static final long serialVersionUID = 1L;

	private final File file;

	public SimpleFileObject(File file) {
		this.file = file;
	}

	@Override
	public InputStream openStream() throws OperatorException {
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			throw new UserError(null, e, 302, file, e.getMessage());
		}
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public long getLength() {
		return file.length();
	}
}
