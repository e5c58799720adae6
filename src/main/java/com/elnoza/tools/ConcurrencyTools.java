package com.elnoza.tools;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

/**
 * Facts about the threads that parallel work can use.
 */
public final class ConcurrencyTools {

	private ConcurrencyTools() {
	}

	/**
	 * The threads of the calling thread's pool that are not busy; outside a pool, one per
	 * processor.
	 */
	public static int getUnusedThreads() {
		ForkJoinPool pool = ForkJoinTask.getPool();
		if (pool == null) {
			return Runtime.getRuntime().availableProcessors();
		}
		return pool.getParallelism() - pool.getActiveThreadCount();
	}
}
