// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.nio.file;

import java.io.File;

import com.rapidminer.operator.ResultObjectAdapter;

/**
 * A file that ports carry between operators.
 */
public abstract class FileObject extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	/** The file on disk. */
	public abstract File getFile();

	@Override
	public String toString() {
		return "File " + getFile().getPath();
	}
}
