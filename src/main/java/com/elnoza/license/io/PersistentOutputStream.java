package com.elnoza.license.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An {@link OutputStream} whose {@link #close()} only flushes, so it can be handed to writers that
 * close their stream. {@link #closeFinal()} closes the underlying stream.
 */
public class PersistentOutputStream extends OutputStream {

	private final OutputStream out;

	/**
	 * @param out
	 *            the stream to write to
	 */
	public PersistentOutputStream(OutputStream out) {
		this.out = out;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	/**
	 * Only flushes; the underlying stream stays open, see {@link #closeFinal()}.
	 */
	@Override
	public void close() throws IOException {
		out.flush();
	}

	/**
	 * Flushes and closes the underlying stream.
	 */
	public void closeFinal() throws IOException {
		try {
			out.flush();
		} finally {
			out.close();
		}
	}
}
