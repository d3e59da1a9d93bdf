/*
 * Thin wrapper over android.util.Base64: the text is turned into UTF-8 bytes and encoded with
 * NO_WRAP, so no newline is added.
 */
package com.drarano.framework.protocol.common;

import java.io.UnsupportedEncodingException;

/**
 * Standard Base64 of a string's UTF-8 bytes, on one line, as the Basic Authorization header
 * takes it.
 */
public class Base64 {

	public static String encode(String text) {
		try {
			return android.util.Base64.encodeToString(text.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this empty result is not reached in
			// practice.
			return "";
		}
	}
}
