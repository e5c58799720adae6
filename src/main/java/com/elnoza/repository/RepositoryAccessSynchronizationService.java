package com.elnoza.repository;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Operator;
import com.rapidminer.repository.Entry;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;
import com.rapidminer.repository.RepositoryManager;
import com.rapidminer.tools.ProgressListener;

/**
 * Stores into and locates in the repositories behind one lock, so that operators running in
 * parallel never store and look up at the same time.
 */
public final class RepositoryAccessSynchronizationService {

	private static final Object LOCK = new Object();

	private RepositoryAccessSynchronizationService() {
	}

	/** Stores the object at the location, making missing folders. */
	public static void store(IOObject ioObject, RepositoryLocation location, Operator callingOperator, ProgressListener progressListener) throws RepositoryException {
		synchronized (LOCK) {
			RepositoryManager.getInstance(null).store(ioObject, location, callingOperator, progressListener);
		}
	}

	/** The entry at the location, or null. */
	public static Entry locateEntry(RepositoryLocation location) throws RepositoryException {
		synchronized (LOCK) {
			return location.locateEntry();
		}
	}
}
