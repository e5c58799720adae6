// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A process stored in a file.
 */
public class FileProcessLocation implements ProcessLocation {

	private final File file;

	public FileProcessLocation(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	@Override
	public String getShortName() {
		String name = file.getName();
		return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
	}

	@Override
	public String getRawXML() throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		return file.getAbsolutePath();
	}
}
