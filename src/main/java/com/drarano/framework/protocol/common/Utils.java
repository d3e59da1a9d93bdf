/*
 * getDigest only forwards to the open API Utils.MD5; getRandomHexString fills a byte array from a
 * fresh SecureRandom and prints each byte as hex.
 */
package com.drarano.framework.protocol.common;

import java.security.SecureRandom;

/**
 * Digest helpers of the HTTP engine: the lowercase hex MD5 is the open API's, and the random hex
 * string is the Digest client nonce.
 */
public class Utils {

	public static String getDigest(String text) {
		return com.drarano.framework.protocol.openapi.Utils.MD5(text);
	}

	/**
	 * @param len number of random bytes; the string has twice as many hex digits
	 */
	public static String getRandomHexString(int len) {
		byte[] bytes = new byte[len];
		new SecureRandom().nextBytes(bytes);
		StringBuilder builder = new StringBuilder();
		// %02x prints a byte as two unsigned digits, so -1 gives "ff" and 5 gives "05"; len 8
		// yields 16 digits, and len 0 yields an empty string.
		for (byte b : bytes)
			builder.append(String.format("%02x", b));
		return builder.toString();
	}
}
