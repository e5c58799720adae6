/*
 * Streams any IOObject with the host's shared IOObjectSerializer, holding no state of its own.
 */
package com.elnoza.cache.streamers;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.tools.IOObjectSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The streamer for any {@link IOObject}: the host's object serialization.
 */
public class DefaultIOObjectStreamer implements IOObjectStreamer {

	private static final long serialVersionUID = 1L;

	@Override
	public void write(OutputStream out, IOObject object) throws IOException {
		IOObjectSerializer.getInstance().serialize(out, object);
	}

	@Override
	public IOObject read(InputStream in) throws IOException {
		// A stream holding anything other than an IOObject fails here with a ClassCastException.
		return (IOObject) IOObjectSerializer.getInstance().deserialize(in);
	}
}
