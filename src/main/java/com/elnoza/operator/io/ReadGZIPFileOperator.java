/*
 * Decompresses a gzip-compressed file object lazily. doWork only wraps the input in a temporary
 * file object, so no data is read when the operator runs. Decompression happens each time a
 * consumer calls openSourceStream, which opens a fresh stream from the input and reads it through
 * a GZIPInputStream. The pass-through rule copies the input metadata to the output.
 */
package com.elnoza.operator.io;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.AbstractTemporaryFileObject;
import com.elnoza.operator.LicensedOperator;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.nio.file.FileObject;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * The Read GZIP File operator can be used to decompress the content of a gzip compressed file
 * object.
 *
 */
public class ReadGZIPFileOperator extends LicensedOperator {

	private InputPort gzipFileInputPort = getInputPorts().createPort("gzip file object in", FileObject.class);
	private OutputPort fileOutputPort = getOutputPorts().createPort("file object out");


	public ReadGZIPFileOperator(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(gzipFileInputPort, fileOutputPort);
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		// The anonymous class captures this input, so every later stream open reads from the same
		// source object.
		FileObject zippedFileObject = gzipFileInputPort.getData(FileObject.class);
		fileOutputPort.deliver(new AbstractTemporaryFileObject() {
			@Override
			public InputStream openSourceStream() throws OperatorException {
				InputStream sourceStream = null;
				try {
					sourceStream = zippedFileObject.openStream();
					// The GZIPInputStream constructor reads the gzip header at once, so input that
					// is not gzip fails here with an IOException.
					return new GZIPInputStream(sourceStream);
				} catch (IOException e) {
					// Closing the source stream here releases it when wrapping fails. Any close
					// failure is attached as a suppressed exception so the original cause is kept.
					if (sourceStream != null) {
						try {
							sourceStream.close();
						} catch (IOException closeException) {
							e.addSuppressed(closeException);
						}
					}
					throw new OperatorException("Could not decompress input file object", e);
				}
			}
		});
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
