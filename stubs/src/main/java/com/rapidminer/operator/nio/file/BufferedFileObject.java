// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.nio.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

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
	public synchronized File getFile() {
		if (file == null) {
			try {
				file = File.createTempFile("buffered", ".tmp");
				file.deleteOnExit();
				Files.write(file.toPath(), buffer);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot write buffered file: " + e, e);
			}
		}
		return file;
	}
}
