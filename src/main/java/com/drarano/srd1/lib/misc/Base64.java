/*
 * Encodes a byte array to one line of Base64 text through the platform encoder.
 */
package com.drarano.srd1.lib.misc;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding, no line breaks).
 */
public class Base64 {
	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
