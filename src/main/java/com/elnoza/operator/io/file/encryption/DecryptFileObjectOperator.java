/*
 * Decrypts file objects in the layout the encrypt operator writes: a 12-byte nonce followed by
 * AES-GCM ciphertext ending in a 128-bit tag. The key is the SHA-256 hash of the UTF-8 password,
 * so both operators must derive it identically. doWork first rejects unlicensed runs, reads the
 * nonce byte by byte, then streams the rest through the cipher into an in-memory buffer that
 * becomes the delivered file object. Any failure is wrapped in an OperatorException.
 */
package com.elnoza.operator.io.file.encryption;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.nio.file.BufferedFileObject;
import com.rapidminer.operator.nio.file.FileObject;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeString;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.Charsets;

/**
 * An operator that decrypts a {@link FileObject} with the password supplied. It assumes that the
 * file starts with a 12 bytes long nonce. The remaining bytes of the file are encrypted by
 * AES/GCM/NoPadding with an AES key created from SHA-256 of password.
 *
 */
public class DecryptFileObjectOperator extends LicensedOperator {

	public static final String PARAMETER_PASSWORD = "password";

	private InputPort fileObjectInputPort = getInputPorts().createPort("encrypted file object", FileObject.class);
	private OutputPort decryptedFileObjectOutputPort = getOutputPorts().createPort("decrypted file object");

	public DecryptFileObjectOperator(OperatorDescription description) {
		super(description);

		getTransformer().addGenerationRule(decryptedFileObjectOutputPort, FileObject.class);
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		// Unlicensed runs stop with a user error before the input port is read.
		if (!isLicensed) {
			throw new UserError(this, "toolkit.license_exceeded_functionality");
		}
		FileObject encryptedInputFile = fileObjectInputPort.getData(FileObject.class);
		SecretKey key = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");

			// SHA-256 always yields 32 bytes, so any password length gives a 256-bit AES key.
			byte[] keyBytes = digest.digest(getParameterAsString(PARAMETER_PASSWORD).getBytes(Charsets.UTF_8));
			key = new SecretKeySpec(keyBytes, "AES");
		} catch (NoSuchAlgorithmException e) {
			throw new OperatorException("Algorithm missing.", e);
		}

		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				InputStream inputStream = encryptedInputFile.openStream();) {
			// Reading single bytes lets a stream shorter than 12 bytes be caught as soon as read
			// returns -1; that exception is itself rewrapped by the catch below.
			byte[] iv = new byte[12];
			for (int i = 0; i < iv.length; i++) {
				int value = inputStream.read();
				if (value < 0) {
					throw new OperatorException("Invalid File: Must be at least 12 bytes long.");
				} else {
					iv[i] = (byte) value;
				}
			}

			// Initialize the cipher
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The tag length must match the 128 bits used when encrypting; the tag is the last 16
			// bytes of the stream.
			GCMParameterSpec parameterSpec = new GCMParameterSpec(128, iv);
			cipher.init(Cipher.DECRYPT_MODE, key, parameterSpec);

			byte[] buffer = new byte[1024];
			int len = inputStream.read(buffer);
			while (len > -1) {
				// In GCM decryption the provider may hold back output until the tag is checked, so
				// update can return little or nothing here.
				outputStream.write(cipher.update(buffer, 0, len));

				len = inputStream.read(buffer);
			}
			// doFinal checks the tag and throws if the password is wrong or the data was altered,
			// so no output is delivered in that case.
			outputStream.write(cipher.doFinal());

			// The whole plaintext is held in memory before delivery.
			decryptedFileObjectOutputPort.deliver(new BufferedFileObject(outputStream.toByteArray()));
		} catch (Exception exception) {
			// Every failure, from a short file to a tag mismatch, surfaces as one
			// OperatorException with the cause's message appended.
			throw new OperatorException("Error during decryption of file: " + exception.getMessage(), exception);
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// The password is the only key material, so it must equal the string used to encrypt.
		types.add(new ParameterTypeString(PARAMETER_PASSWORD, "The password to use for encryption", false, false));
		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}
}
