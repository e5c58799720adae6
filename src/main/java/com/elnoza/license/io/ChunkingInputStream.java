package com.elnoza.license.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits a stream into chunks at a separator byte. Reading ends (returns -1) at the end of the
 * current chunk; {@link #next()} moves on to the following chunk. {@link #close()} leaves the
 * underlying stream open, {@link #closeFinal()} closes it.
 */
public class ChunkingInputStream extends InputStream {

	private final InputStream in;

	private final int separator;

	/**
	 * whether the current chunk has been read up to its end
	 */
	private boolean chunkEnded;

	/**
	 * whether the underlying stream has ended
	 */
	private boolean streamEnded;

	/**
	 * @param in
	 *            the stream to split
	 * @param separator
	 *            the byte between two chunks
	 */
	public ChunkingInputStream(InputStream in, byte separator) {
		this.in = in;
		this.separator = separator & 0xFF;
	}

	@Override
	public int read() throws IOException {
		if (chunkEnded) {
			return -1;
		}
		int b = in.read();
		if (b == -1 || b == separator) {
			chunkEnded = true;
			streamEnded = b == -1;
			return -1;
		}
		return b;
	}

	/**
	 * Skips the rest of the current chunk and its separator.
	 *
	 * @return {@code true} if there is a following chunk, {@code false} if the stream has ended
	 */
	public boolean next() throws IOException {
		while (read() != -1) {
			// skip the rest of the current chunk
		}
		if (streamEnded) {
			return false;
		}
		chunkEnded = false;
		return true;
	}

	/**
	 * Does not close the underlying stream, see {@link #closeFinal()}.
	 */
	@Override
	public void close() {
		// the underlying stream stays open for the following chunks
	}

	/**
	 * Closes the underlying stream.
	 */
	public void closeFinal() throws IOException {
		in.close();
	}
}
