package com.elnoza.tools.expressions;

/**
 * Byte forms of values that are fed into a hash.
 */
public final class HashFunction {

	private HashFunction() {
	}

	/** The 8 bytes of the value, most significant first. */
	public static byte[] longToByteArray(long value) {
		byte[] bytes = new byte[8];
		for (int i = 7; i >= 0; i--) {
			bytes[i] = (byte) value;
			value >>>= 8;
		}
		return bytes;
	}
}
