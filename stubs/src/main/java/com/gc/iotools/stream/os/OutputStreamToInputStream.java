// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
// (It stands in for the one class of the easystream library the plug-in uses, which no registry serves.)
package com.gc.iotools.stream.os;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * An output stream whose bytes {@link #doRead(InputStream)} reads as an input stream in a thread of
 * its own, while they are written. {@link #close()} waits for it and hands on its failure.
 */
public abstract class OutputStreamToInputStream<T> extends OutputStream {

	private PipedOutputStream sink;
	private FutureTask<T> task;

	/** Reads the written bytes; runs in another thread. */
	protected abstract T doRead(InputStream istream) throws Exception;

	private synchronized PipedOutputStream sink() throws IOException {
		if (sink == null) {
			PipedInputStream source = new PipedInputStream(1 << 16);
			sink = new PipedOutputStream(source);
			task = new FutureTask<>(() -> {
				try (InputStream in = source) {
					return doRead(in);
				}
			});
			Thread thread = new Thread(task, "OutputStreamToInputStream");
			thread.setDaemon(true);
			thread.start();
		}
		return sink;
	}

	@Override
	public void write(int b) throws IOException {
		sink().write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		sink().write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		sink().close();
		try {
			task.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while the written bytes were read.", e);
		} catch (ExecutionException e) {
			throw new IOException("Reading the written bytes failed: " + e.getCause(), e.getCause());
		}
	}
}
