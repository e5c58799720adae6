// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import com.rapidminer.operator.IOObject;

/**
 * Writes IO objects to bytes and reads them back, by Java serialization.
 */
public class IOObjectSerializer {

	private static final IOObjectSerializer INSTANCE = new IOObjectSerializer();

	public static IOObjectSerializer getInstance() {
		return INSTANCE;
	}

	public byte[] serializeToBuffer(IOObject object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		serialize(bytes, object);
		return bytes.toByteArray();
	}

	/** Writes the object; the stream stays open. */
	public void serialize(OutputStream out, Object object) throws IOException {
		ObjectOutputStream objectOut = new ObjectOutputStream(out);
		objectOut.writeObject(object);
		objectOut.flush();
	}

	/** The object the stream holds; a class that cannot be found is the cause of the IOException. */
	public Object deserialize(InputStream in) throws IOException {
		try {
			return new ObjectInputStream(in).readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("Unknown class " + e.getMessage(), e);
		}
	}
}
