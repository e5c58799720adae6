package com.elnoza.tools;

import java.util.Base64;

/**
 * Base64 encoding of bytes.
 */
public final class Base64Tools {

	private Base64Tools() {
	}

	/** The standard Base64 form of the bytes, with padding. */
	public static String encode(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}
}
