/*
 * Reads a serialized object from the incoming file, turns it back into an object with the shared
 * IOObjectSerializer and delivers it as is on the output port. The constructor declares generic
 * IOObject metadata for the output, because the concrete type is only known once the bytes are
 * read at run time. doWork opens the stream, checks the type of the result and turns read failures
 * into user errors, with a separate message key when a class could not be found.
 */
package com.elnoza.operator.io;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.nio.file.FileObject;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.tools.IOObjectSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * This operator deserializes RapidMiner IOObject and returns the correspondent type.
 *
 */
public class ReadObjectOperator extends LicensedOperator {

	/**
	 * The file {@link FileObject} input port.
	 */
	private final InputPort fileInputPort = getInputPorts().createPort("file object in", FileObject.class);
	/**
	 * The deserialized {@link IOObject} output port.
	 */
	private final OutputPort objectOutputPort = getOutputPorts().createPort("object out");

	/**
	 * Constructor of this Operator.
	 *
	 * @param description the {@link com.rapidminer.operator.OperatorDescription} to associate this
	 *            Operator with
	 */
	public ReadObjectOperator(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(objectOutputPort, IOObject.class);
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		FileObject fileObject = fileInputPort.getData(FileObject.class);
		// The try-with-resources closes the file stream on every path, including the early return
		// and the thrown user errors.
		try (InputStream inputStream = fileObject.openStream()) {
			Object deserializedObject = IOObjectSerializer.getInstance().deserialize(inputStream);
			// A null result is passed on as an empty delivery instead of raising an error.
			if (deserializedObject == null) {
				objectOutputPort.deliver(null);
				return;
			}
			// Anything that deserializes but is not an IOObject is rejected, and its class name
			// goes into the message.
			if (!(deserializedObject instanceof IOObject)) {
				throw new UserError(this, "toolkit.io.deserialize.invalid_type", deserializedObject.getClass()
					.getName());
			}
			objectOutputPort.deliver((IOObject) deserializedObject);
		} catch (IOException e) {
			// The failure is logged at SEVERE with its stack trace, so the trace reaches the log
			// as well as the user error.
			LogRecord logRecord = new LogRecord(Level.SEVERE, "THROWN");
			logRecord.setThrown(e);
			getLogger().log(logRecord);
			// A ClassNotFoundException as the cause means the bytes name a class that can't be
			// loaded, and it gets its own message key; any other I/O failure falls through to the
			// generic key.
			if (e.getCause() instanceof ClassNotFoundException) {
				throw new UserError(this, e, "toolkit.io.deserialize.class_not_found", e.getMessage());
			}
			throw new UserError(this, e, "toolkit.io.deserialize.io_exception", e);
		}
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
