/*
 * Writes a cache entry as its timestamp, the payload count, and then, for each object, a
 * Java-serialized streamer followed by the bytes that streamer writes. Reading runs the same steps
 * in the same order, using each stored streamer to decode the object that follows it.
 */
package com.elnoza.cache;

import com.elnoza.cache.streamers.IOObjectStreamer;
import com.rapidminer.operator.IOObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import org.mapdb.Serializer;

/**
 * Serializes and deserializes cached objects. Note that the serializer always writes the timestamp
 * and a list of {@link IOObject}s (the payload).
 * 
 * 
 */
final class IOObjectCacheSerializer extends Serializer<CacheEntry> {

	@SuppressWarnings("resource")
	@Override
	public void serialize(DataOutput out, CacheEntry value) throws IOException {
		out.writeLong(value.timestamp);
		out.writeInt(value.payload.size());
		// Passes single bytes straight to the DataOutput, so streamers can write to MapDB's output
		// through a plain OutputStream.
		OutputStream outputStream = new OutputStream() {

			@Override
			public void write(int b) throws IOException {
				out.write(b);
			}

		};
		for (IOObject object : value.payload) {
			IOObjectStreamer streamer = CacheManager.getMostSpecificStreamer(object);
			// prepend the streamer because the streamer also needs information for deserialization
			new ObjectOutputStream(outputStream).writeObject(streamer);
			streamer.write(outputStream, object);
		}
	}

	@SuppressWarnings("resource")
	@Override
	public CacheEntry deserialize(final DataInput in, int available) throws IOException {
		long timestamp = in.readLong();

		InputStream inputStream = new InputStream() {

			@Override
			public int read() throws IOException {
				// Turns end of data into -1, as the InputStream contract requires, instead of
				// letting the exception escape.
				try {
					return in.readUnsignedByte();
				} catch (EOFException e) {
					return -1;
				}
			}

		};

		List<IOObject> payload = new LinkedList<>();

		int numberOfPayload = in.readInt();
		for (int i = 0; i < numberOfPayload; i++) {
			IOObjectStreamer streamer;
			try {
				// Each element opens a new ObjectInputStream, matching the new ObjectOutputStream
				// serialize opens per element, since each writes its own stream header.
				streamer = (IOObjectStreamer) new ObjectInputStream(inputStream).readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException("Incompatible Streamer found. Likely written by higher version", e);
			}
			IOObject payloadEntry = streamer.read(inputStream);
			payload.add(payloadEntry);
		}

		return new CacheEntry(payload, timestamp);
	}

}
