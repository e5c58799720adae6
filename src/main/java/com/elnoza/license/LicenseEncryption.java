package com.elnoza.license;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the license fields. A license starts with a fresh AES key, encrypted with the RSA
 * private key and read back with the public key; every field is then encrypted with that AES key.
 * Each part is written as standard Base64 text.
 * <p>
 * Unreadable input (missing or malformed keys or license data, failed decryption) is reported as
 * {@link IOException}; a {@link GeneralSecurityException} means the Java runtime lacks an algorithm.
 */
class LicenseEncryption {

	private static final String RSA = "RSA/ECB/PKCS1Padding";

	private static final String AES = "AES/ECB/PKCS5Padding";

	private PublicKey publicKey;

	private PrivateKey privateKey;

	private SecretKey symmetricKey;

	/**
	 * Reads an RSA public key in X.509 encoding, as DER bytes or PEM/Base64 text.
	 */
	void loadPublicKey(InputStream in) throws IOException, GeneralSecurityException {
		byte[] key = readKey(in);
		try {
			publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new IOException("Invalid public key", e);
		}
	}

	void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	/**
	 * Reads an RSA private key in PKCS#8 encoding, as DER bytes or PEM/Base64 text.
	 */
	void loadPrivateKey(InputStream in) throws IOException, GeneralSecurityException {
		byte[] key = readKey(in);
		try {
			privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new IOException("Invalid private key", e);
		}
	}

	/**
	 * Reads the symmetric key part (until the end of {@code in}) and decrypts it with the public key.
	 */
	void loadSymetricKey(InputStream in) throws IOException, GeneralSecurityException {
		if (publicKey == null) {
			throw new IOException("No public key");
		}
		Cipher cipher = Cipher.getInstance(RSA);
		byte[] key;
		try {
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			key = cipher.doFinal(readBase64(in));
		} catch (GeneralSecurityException e) {
			throw new IOException("License key cannot be decrypted", e);
		}
		if (key.length != 16 && key.length != 24 && key.length != 32) {
			throw new IOException("License key cannot be decrypted");
		}
		symmetricKey = new SecretKeySpec(key, "AES");
	}

	/**
	 * Creates a new symmetric key and writes it, encrypted with the private key, to {@code out}.
	 */
	void appendSymetricKey(OutputStream out) throws IOException, GeneralSecurityException {
		if (privateKey == null) {
			throw new IOException("No private key");
		}
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(128);
		symmetricKey = generator.generateKey();
		Cipher cipher = Cipher.getInstance(RSA);
		cipher.init(Cipher.ENCRYPT_MODE, privateKey);
		out.write(Base64.getEncoder().encode(cipher.doFinal(symmetricKey.getEncoded())));
	}

	/**
	 * Reads one field (until the end of {@code in}) and decrypts it with the symmetric key.
	 */
	String loadData(InputStream in) throws IOException, GeneralSecurityException {
		Cipher cipher = aes();
		try {
			cipher.init(Cipher.DECRYPT_MODE, symmetricKey);
			return new String(cipher.doFinal(readBase64(in)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IOException("License field cannot be decrypted", e);
		}
	}

	/**
	 * Writes one field, encrypted with the symmetric key, to {@code out}.
	 */
	void appendData(String data, OutputStream out) throws IOException, GeneralSecurityException {
		if (data == null) {
			throw new IOException("Missing license field");
		}
		Cipher cipher = aes();
		cipher.init(Cipher.ENCRYPT_MODE, symmetricKey);
		out.write(Base64.getEncoder().encode(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8))));
	}

	private Cipher aes() throws IOException, NoSuchAlgorithmException, NoSuchPaddingException {
		if (symmetricKey == null) {
			throw new IOException("No symmetric key");
		}
		return Cipher.getInstance(AES);
	}

	/**
	 * Reads key bytes: DER as is (starts with a SEQUENCE tag), anything else as Base64 text
	 * without the PEM "-----BEGIN/END ...-----" lines.
	 */
	private static byte[] readKey(InputStream in) throws IOException {
		if (in == null) {
			throw new IOException("No key");
		}
		byte[] bytes = in.readAllBytes();
		if (bytes.length == 0) {
			throw new IOException("Empty key");
		}
		if (bytes[0] == 0x30) {
			return bytes;
		}
		return decode(new String(bytes, StandardCharsets.US_ASCII).replaceAll("-----[^-]*-----", ""));
	}

	private static byte[] readBase64(InputStream in) throws IOException {
		byte[] bytes = decode(new String(in.readAllBytes(), StandardCharsets.US_ASCII));
		if (bytes.length == 0) {
			throw new IOException("Missing license part");
		}
		return bytes;
	}

	/**
	 * Decodes standard Base64, ignoring whitespace.
	 */
	private static byte[] decode(String text) throws IOException {
		try {
			return Base64.getDecoder().decode(text.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid Base64 data", e);
		}
	}
}
