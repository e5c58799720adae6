// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer;

import java.io.IOException;

import com.rapidminer.repository.Entry;
import com.rapidminer.repository.ProcessEntry;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;
import com.rapidminer.tools.ProgressListener;
import com.rapidminer.tools.XMLException;

/**
 * A process stored in a repository.
 */
public class RepositoryProcessLocation implements ProcessLocation {

	private final RepositoryLocation repositoryLocation;

	public RepositoryProcessLocation(RepositoryLocation location) {
		this.repositoryLocation = location;
	}

	public RepositoryLocation getRepositoryLocation() {
		return repositoryLocation;
	}

	@Override
	public String getShortName() {
		return repositoryLocation.getName();
	}

	@Override
	public String getRawXML() throws IOException {
		try {
			Entry entry = repositoryLocation.locateEntry();
			if (!(entry instanceof ProcessEntry)) {
				throw new IOException("No process at " + repositoryLocation);
			}
			return ((ProcessEntry) entry).retrieveXML();
		} catch (RepositoryException e) {
			throw new IOException("Cannot read process " + repositoryLocation + ": " + e.getMessage(), e);
		}
	}

	/** The process stored here, knowing its location; the listener is not told of progress. */
	public Process load(ProgressListener listener) throws IOException, XMLException {
		return load();
	}

	/** The process stored here, knowing its location. */
	public Process load() throws IOException, XMLException {
		Process process = new Process(getRawXML());
		process.setProcessLocation(this);
		return process;
	}

	@Override
	public String toString() {
		return repositoryLocation.toString();
	}
}
