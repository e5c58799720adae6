/*
 * Computes a digest of a file object's bytes with the algorithm picked in a parameter,
 * Base64-encodes it and stores it in the process macro named by another parameter. doWork looks up
 * the MessageDigest, streams the file through it in chunks, sets the macro and then forwards
 * whatever arrived on the "through" ports. The constructor registers the pass-through rule so
 * those ports' meta data follows their inputs. No new object is delivered; the hash leaves the
 * operator only as a macro.
 */
package com.elnoza.operator.io.file;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.OneToOneExtender;
import com.elnoza.tools.Base64Tools;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.nio.file.FileObject;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.ParameterTypeStringCategory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * A operator to generate hashs from {@link FileObject}s. The hash is calculated and encoded in
 * Base64. Also returns any input object to allow it to be passed on.
 *
 */
public class ExtractHashOperator extends LicensedOperator {

	/**
	 * Each entry is passed verbatim to MessageDigest.getInstance, so a name the running JVM does
	 * not support fails only when doWork runs.
	 */
	private static final String[] AVAILABLE_METHODS = new String[] { "MD2", "MD5", "SHA", "SHA-224", "SHA-256", "SHA-384", "SHA-512" };

	private static final String PARAMETER_MACRO = "macro";
	private static final String PARAMETER_HASH_METHOD = "hash_method";

	private InputPort fileObjectInputPort = getInputPorts().createPort("file object", FileObject.class);
	/**
	 * Pairs each "through" input with an output so objects connected there leave the operator
	 * unchanged.
	 */
	private OneToOneExtender throughExtender = new OneToOneExtender("through", getInputPorts(), getOutputPorts()).startAndReturn();

	public ExtractHashOperator(OperatorDescription description) {
		super(description);
		// During process validation each through output gets the meta data of its matching input.
		getTransformer().addRule(throughExtender.makePassThroughRule());
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		FileObject fileObject = fileObjectInputPort.getData(FileObject.class);
		MessageDigest digest;
		try {
			// The selected string is the algorithm name; an unknown one is rethrown as an
			// OperatorException carrying that name.
			digest = MessageDigest.getInstance(getParameterAsString(PARAMETER_HASH_METHOD));
		} catch (NoSuchAlgorithmException e) {
			throw new OperatorException("toolkit.hash_method_unavailable", e, getParameterAsString(PARAMETER_HASH_METHOD));
		}

		try (BufferedInputStream input = new BufferedInputStream(fileObject.openStream())) {
			// Feeding the digest chunk by chunk keeps memory bounded by this buffer whatever the
			// file size.
			byte[] buffer = new byte[16834];
			int readBytes = input.read(buffer);
			while (readBytes > 0) {
				digest.update(buffer, 0, readBytes);
				readBytes = input.read(buffer);
			}
			// digest() finishes the hash, for example 32 bytes for SHA-256 or 16 for MD5, and
			// those bytes are Base64-encoded into the macro value.
			getProcess().getMacroHandler().addMacro(getParameterAsString(PARAMETER_MACRO), Base64Tools.encode(digest.digest()));
		} catch (IOException e) {
			throw new OperatorException("Could not read from file object.", e);
		}
		// Forwarding comes last, so a failed read or unknown algorithm delivers nothing on the
		// through ports.
		throughExtender.passDataThrough();

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// SHA-256 is the default when the user picks nothing.
		types.add(new ParameterTypeStringCategory(PARAMETER_HASH_METHOD,
				"The method to use for hashing. Different methods will create different lengths of hashs and different qualities.", AVAILABLE_METHODS,
				"SHA-256"));
		types.add(new ParameterTypeString(PARAMETER_MACRO, "The name of the macro that will contain the hash as Base64 encoded string.", false));

		// Every parameter, inherited ones included, is shown outside expert mode.
		for (ParameterType type : types) {
			type.setExpert(false);
		}

		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}
}
