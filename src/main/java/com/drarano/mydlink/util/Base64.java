/*
 * Wraps android.util.Base64 with the NO_WRAP flag, so the result has no trailing newline and fits
 * in a header value.
 */
package com.drarano.mydlink.util;

import java.io.UnsupportedEncodingException;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding, no line breaks) of a string's UTF-8 bytes, used
 * for Basic auth.
 */
public class Base64 {

	public static String encode(String str) {
		try {
			return android.util.Base64.encodeToString(str.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			// Not reached in practice, as every Java platform must support UTF-8.
			return "";
		}
	}
}
