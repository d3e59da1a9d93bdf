package com.drarano.mydlink.util;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding, no line breaks), used for Basic auth.
 */
public class Base64 {

	public static String encode(String str) {
		return java.util.Base64.getEncoder().encodeToString(str.getBytes());
	}
}
