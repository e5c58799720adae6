package com.elnoza.singularity.io;

import com.rapidminer.operator.IOObject;

/**
 * Sends results, batch by batch, to whoever requested the process run; the server that runs
 * processes for web requests hands it in.
 */
public interface StreamWriter {

	void write(IOObject data);
}
