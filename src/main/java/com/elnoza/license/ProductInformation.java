package com.elnoza.license;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Name and public key of a licensed product. The key is read once when the object is created, so
 * {@link #getProductPublicKey()} can be called any number of times.
 */
public class ProductInformation {

	private static final Logger LOGGER = Logger.getLogger(ProductInformation.class.getName());

	private final String productName;

	/**
	 * the public key bytes; empty if the key could not be read, which makes every license fail
	 */
	private final byte[] publicKey;

	/**
	 * @param productName
	 *            the name of the product, also used as the license product key
	 * @param publicKey
	 *            stream of the product's public key (X.509, DER or PEM); it is read completely and
	 *            closed. May be {@code null}, in which case no license is accepted.
	 */
	public ProductInformation(String productName, InputStream publicKey) {
		this.productName = productName;
		byte[] bytes = new byte[0];
		if (publicKey == null) {
			LOGGER.log(Level.WARNING, productName + ": No public key available, licenses cannot be checked.");
		} else {
			try (InputStream in = publicKey) {
				bytes = in.readAllBytes();
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, productName + ": Public key could not be read, licenses cannot be checked.", e);
			}
		}
		this.publicKey = bytes;
	}

	/**
	 * @return the name of the product
	 */
	public String getProductName() {
		return productName;
	}

	/**
	 * @return a new stream over the product's public key; empty if there is no key
	 */
	public InputStream getProductPublicKey() {
		return new ByteArrayInputStream(publicKey);
	}
}
