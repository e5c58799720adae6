/*
 * Serializes the incoming object with the shared IOObjectSerializer into an in-memory buffer and
 * delivers it as a file object, so no file is written to disk. The constructor declares FileObject
 * metadata for the output up front. An I/O failure during serialization is logged at SEVERE with
 * its stack trace and then raised as a user error.
 */
package com.elnoza.operator.io;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.nio.file.BufferedFileObject;
import com.rapidminer.operator.nio.file.FileObject;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.tools.IOObjectSerializer;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * This operator serializes RapidMiner IOObject objects.
 *
 */
public class WriteObjectOperator extends LicensedOperator {

	/**
	 * The {@link IOObject} input port.
	 */
	private final InputPort objectInputPort = getInputPorts().createPort("object in", IOObject.class);
	/**
	 * The serialized object output port
	 */
	private final OutputPort fileOutputPort = getOutputPorts().createPort("file object out");

	/**
	 * Constructor of the Operator.
	 *
	 * @param description the {@link com.rapidminer.operator.OperatorDescription} to associate this
	 *            Operator with
	 */
	public WriteObjectOperator(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(fileOutputPort, FileObject.class);
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		IOObject inputObject = objectInputPort.getData(IOObject.class);
		try {
			// Serialization finishes before anything is delivered, so on failure the output port
			// receives nothing.
			BufferedFileObject fileObject = new BufferedFileObject(IOObjectSerializer.getInstance().serializeToBuffer(inputObject));
			fileOutputPort.deliver(fileObject);
		} catch (IOException e) {
			LogRecord logRecord = new LogRecord(Level.SEVERE, "THROWN");
			logRecord.setThrown(e);
			getLogger().log(logRecord);
			throw new UserError(this, e, "toolkit.io.serialize.io_exception", e);
		}
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
