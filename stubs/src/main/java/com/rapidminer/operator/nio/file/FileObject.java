// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.nio.file;

import java.io.File;
import java.io.InputStream;

import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ResultObjectAdapter;

/**
 * A file that ports carry between operators.
 */
public abstract class FileObject extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	/** A new stream of the content. */
	public abstract InputStream openStream() throws OperatorException;

	/** The file on disk. */
	public abstract File getFile() throws OperatorException;

	/** The length of the content in bytes. */
	public abstract long getLength() throws OperatorException;

	@Override
	public String toString() {
		try {
			return "File " + getFile().getPath();
		} catch (OperatorException e) {
			return "File (" + e.getMessage() + ")";
		}
	}
}
