/*
 * getDigest hashes a string's UTF-8 bytes with MessageDigest and prints them in hex;
 * getRandomHexString draws one SecureRandom digit at a time.
 */
package com.drarano.mydlink.util;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Digest and random helpers used by HttpEngine.
 */
public class Utils {

	/**
	 * Lowercase hex MD5 of the string's bytes.
	 */
	public static String getDigest(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// MD5 gives 16 bytes, so the result has 32 digits; on failure it is an empty string.
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				sb.append(String.format("%02x", digest[i]));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * A string of 'length' random lowercase hex digits.
	 */
	public static String getRandomHexString(int length) {
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		// Each nextInt(16) gives one digit from 0 to f, so length 8 gives exactly 8 digits, and
		// zero or a negative length gives an empty string.
		while (sb.length() < length) {
			sb.append(Integer.toHexString(random.nextInt(16)));
		}
		return sb.toString();
	}
}
