// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.nio.file;

import java.io.File;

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
	public File getFile() {
		return file;
	}
}
