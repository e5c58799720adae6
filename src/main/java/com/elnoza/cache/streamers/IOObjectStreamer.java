package com.elnoza.cache.streamers;

import com.rapidminer.operator.IOObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Writes one {@link IOObject} of a cache entry to a stream and reads it back. The streamer itself
 * is stored in front of its object, so it must be serializable. Several objects follow one another
 * in one record: writing flushes but does not close the stream, and reading takes exactly the
 * bytes written.
 */
public interface IOObjectStreamer extends Serializable {

	void write(OutputStream out, IOObject object) throws IOException;

	IOObject read(InputStream in) throws IOException;
}
