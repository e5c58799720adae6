package com.elnoza.operator.process;

import com.rapidminer.operator.IOContainer;

import java.util.HashMap;

/**
 * An operator that executes another process and keeps the inputs and macros of its last call, so
 * that the process can be opened again with them for debugging.
 */
public interface DebuggableProcessExecutor {

	/**
	 * @return the inputs of the last call, or null if none are kept
	 */
	IOContainer getDebugInputs();

	/**
	 * @return the macros of the last call, or null if none are kept
	 */
	HashMap<String, String> getDebugMacros();
}
