// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer;

import java.io.IOException;

import com.rapidminer.repository.Entry;
import com.rapidminer.repository.ProcessEntry;
import com.rapidminer.repository.RepositoryLocation;
import com.rapidminer.tools.ProgressListener;
import com.rapidminer.tools.XMLException;

/**
 * A process stored in a repository.
 */
public class RepositoryProcessLocation implements ProcessLocation {

	private final RepositoryLocation repositoryLocation;

	public RepositoryProcessLocation(RepositoryLocation repositoryLocation) {
		this.repositoryLocation = repositoryLocation;
	}

	public RepositoryLocation getRepositoryLocation() {
		return repositoryLocation;
	}

	/** Reads the process stored there; it keeps this location. */
	public Process load(ProgressListener listener) throws IOException, XMLException {
		Process process = new Process(getRawXML());
		process.setProcessLocation(this);
		return process;
	}

	@Override
	public String getRawXML() throws IOException {
		Entry entry = repositoryLocation.locateEntry();
		if (!(entry instanceof ProcessEntry)) {
			throw new IOException("No process at " + repositoryLocation);
		}
		return ((ProcessEntry) entry).retrieveXML();
	}

	@Override
	public String getShortName() {
		String location = repositoryLocation.getAbsoluteLocation();
		return location.substring(location.lastIndexOf('/') + 1);
	}

	@Override
	public String toString() {
		return repositoryLocation.toString();
	}
}
