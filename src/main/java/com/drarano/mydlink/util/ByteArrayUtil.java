/*
 * Static helpers for raw byte arrays: a straightforward search for a byte pattern, a bounded copy
 * of a sub-range, and a check for an all-zero array with its matching zero-fill.
 */
package com.drarano.mydlink.util;

public class ByteArrayUtil {

	public static int byteArrayIndexof(byte[] inbyte, byte[] patternbyte, int fromIndex) {
		int length = inbyte.length - patternbyte.length;
		// The last start tested is inbyte.length minus patternbyte.length, so the inner compare
		// never reads past the end. For example, lengths 10 and 3 try starts 0 to 7.
		for(int i = fromIndex ; i <= length ; i++) {
			if (inbyte[i] == patternbyte[0]) { //check pattern first index
	    		boolean match = true;
	    		for(int j = 1 ; j < patternbyte.length ; j++) { //check pattern all index
	    			if (inbyte[i+j] != patternbyte[j]) {
	    				match = false;
	    				break;
	    			}
	    		}
	    		if (match)
	    			return i;
	       	} 
		} 
		//no match 
		return -1;
	}
	
	
	public static byte[] subarray(byte[] src, int fromIndex, int endIndex) {
		if (src == null)
			return null;
		if (fromIndex < 0)
			fromIndex = 0;
		// endIndex is exclusive and is capped at src.length. For example, length 5, from 2, end 9
		// copies 3 bytes. A length of zero or less returns null rather than an empty array.
		int length = (endIndex > src.length) ? src.length - fromIndex : endIndex - fromIndex;
		if (length <= 0)
			return null;
		byte output[] = new byte[length];
		System.arraycopy(src, fromIndex, output, 0, length);

		return output;
	}
	
	public static boolean isEmpty(byte[] array) {
		int beauty = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i] == 0)
				beauty++;
		}
		// A zero-length array counts as empty, because 0 zero bytes equals its length of 0.
		return (beauty == array.length) ? true : false;
	}

	public static void clear(byte[] array) {
		for (int i = 0, size = array.length; i < size; i++)
			array[i] = 0;
	}
}
