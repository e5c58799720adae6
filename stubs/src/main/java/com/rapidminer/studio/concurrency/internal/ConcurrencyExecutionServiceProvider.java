// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.studio.concurrency.internal;

/**
 * Holds the service that runs operator tasks in parallel, once the host has started it.
 */
public enum ConcurrencyExecutionServiceProvider {

	INSTANCE;

	private volatile ConcurrencyExecutionService service;

	/** Starts the service; the host does this at start-up. */
	public synchronized void initialize() {
		if (service == null) {
			service = new ConcurrencyExecutionService();
		}
	}

	public boolean isInitialized() {
		return service != null;
	}

	public ConcurrencyExecutionService getService() {
		return service;
	}
}
