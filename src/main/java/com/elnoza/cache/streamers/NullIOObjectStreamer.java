package com.elnoza.cache.streamers;

import com.rapidminer.operator.IOObject;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The streamer of an empty slot: it writes nothing and reads back null.
 */
public class NullIOObjectStreamer implements IOObjectStreamer {

	private static final long serialVersionUID = 1L;

	@Override
	public void write(OutputStream out, IOObject object) {
	}

	@Override
	public IOObject read(InputStream in) {
		return null;
	}
}
