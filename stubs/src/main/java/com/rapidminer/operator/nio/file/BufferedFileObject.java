// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.nio.file;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;

/**
 * A file object whose content is held in memory; it is written to a temporary file when a file is
 * asked for.
 */
public class BufferedFileObject extends FileObject {

	private static final long serialVersionUID = 1L;

	private final byte[] buffer;
	private transient File file;

	public BufferedFileObject(byte[] buffer) {
		this.buffer = buffer;
	}

	@Override
	public InputStream openStream() {
		return new ByteArrayInputStream(buffer);
	}

	@Override
	public synchronized File getFile() throws OperatorException {
		if (file == null) {
			try {
				File temporary = File.createTempFile("rm_buffer_", ".tmp");
				temporary.deleteOnExit();
				Files.write(temporary.toPath(), buffer);
				file = temporary;
			} catch (IOException e) {
				throw new UserError(null, e, 303, System.getProperty("java.io.tmpdir"), e.getMessage());
			}
		}
		return file;
	}

	@Override
	public long getLength() {
		return buffer.length;
	}
}
