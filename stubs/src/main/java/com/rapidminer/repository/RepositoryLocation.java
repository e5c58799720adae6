// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.repository;

import java.io.File;
import java.nio.file.Files;

import com.rapidminer.tools.ParameterService;

/**
 * A place in a repository, written //Repository/folder/name. The repository of a name is the folder
 * repositories/name beside the settings file; a process there is the file name.rmp.
 */
public class RepositoryLocation {

	private final String absoluteLocation;

	public RepositoryLocation(String absoluteLocation) {
		if (!absoluteLocation.startsWith("//")) {
			throw new IllegalArgumentException("Not an absolute repository location: " + absoluteLocation);
		}
		this.absoluteLocation = absoluteLocation;
	}

	public String getAbsoluteLocation() {
		return absoluteLocation;
	}

	/** The entry stored here, or null. */
	public Entry locateEntry() {
		File file = new File(ParameterService.getSettingsFile().getParentFile(), "repositories" + absoluteLocation.substring(1) + ".rmp");
		return file.isFile() ? (ProcessEntry) () -> Files.readString(file.toPath()) : null;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof RepositoryLocation && ((RepositoryLocation) other).absoluteLocation.equals(absoluteLocation);
	}

	@Override
	public int hashCode() {
		return absoluteLocation.hashCode();
	}

	@Override
	public String toString() {
		return absoluteLocation;
	}
}
