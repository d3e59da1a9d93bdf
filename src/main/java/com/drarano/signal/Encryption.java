/*
 * Turns a string into a token prefixed with msg= and back again, using a 64-character alphabet, a
 * random 24-bit seed and chained XOR. Encoding packs each three bytes into a 24-bit value and XORs
 * it with the previous encoded value, or with the seed for the first group. It then writes four
 * alphabet characters per group. Decoding reads the seed from the first four characters and
 * reverses the chain. Byte 36 stands for zero padding.
 */
package com.drarano.signal;

/*
 * 使用encodeMessage加密，decodeMessage解密
 * 排列顺序：
 *   index_0-5
 *   index_1-4
 *   index_3-7
 */

public class Encryption {
	private String alphabet = "qazwersdfxcvbgtyhnmjklpoiu5647382910+/POIKLMJUYTGHNBVFREWSDCXZAQ";
	private byte[] decodeTable;
	private byte[] encodeTable;

	public Encryption() {
		// 128 entries, indexed by the byte value of each alphabet character, give that character's
		// six-bit position.
		decodeTable = new byte[128];
		encodeTable = alphabet.getBytes();

		for (int i = 0; i < encodeTable.length; i++) {
			decodeTable[encodeTable[i]] = (byte) i;
		}

		// Marks the pad byte written by encodeMessage; decodeFormFour keeps the low six bits of
		// this entry (63), and the padding loop later zeros the bytes it produced.
		decodeTable[36] = (byte) 0xFF;
	}

	/**
	 * Needs at least eight bytes; the swaps undo themselves, so one call serves both encoding and
	 * decoding.
	 */
	private static void permuteBytes(byte[] packet) {
		byte temp = packet[0];
		packet[0] = packet[5];
		packet[5] = temp;

		temp = packet[1];
		packet[1] = packet[4];
		packet[4] = temp;

		temp = packet[3];
		packet[3] = packet[7];
		packet[7] = temp;
	}

	/**
	 * 解密
	 */
	public String decodeMessage(String str) {
		String res = "";

		if (str != null && str.startsWith("msg=")) {
			str = str.substring("msg=".length());
			byte[] input = str.getBytes();
			byte[] output = null;

			// The body must have a length that is a multiple of four and hold the seed plus at
			// least one group.
			if (input.length >= 8 && (input.length % 4) == 0) {
				// The four seed characters are dropped and every four that remain give three
				// bytes, e.g. 12 characters give (12-4)*3/4 = 6.
				int outLen = ((input.length - 4) * 3 / 4);
				int dummy = 0;
				output = new byte[outLen];

				permuteBytes(input);

				// the first four characters carry the random seed
				int nInt = (decodeTable[input[0]] & 0xff)
						| ((decodeTable[input[1]] & 0xff) << 6)
						| ((decodeTable[input[2]] & 0xff) << 12)
						| ((decodeTable[input[3]] & 0xff) << 18);

				for (int iInt = 0, odx = 0, idx = 4; iInt < (outLen / 3); iInt++) {
					int enc = decodeFormFour(decodeTable[input[idx++]],
							decodeTable[input[idx++]],
							decodeTable[input[idx++]],
							decodeTable[input[idx++]]);

					int dec = enc ^ nInt;
					// The next group is XORed with this group's encoded value, which matches the
					// chaining in encodeMessage.
					nInt = enc;

					output[odx++] = (byte) dec;
					output[odx++] = (byte) (dec >> 8);
					output[odx++] = (byte) (dec >> 16);
				}

				// Each trailing pad marker zeros one byte from the end of output, which undoes the
				// encoder's padding.
				for (int idx = input.length - 1; idx >= 0; idx--) {
					if (input[idx] != 36)
						break;

					output[outLen - dummy - 1] = 0;
					dummy++;
				}
			}

			// Trailing zero bytes are trimmed so the string ends at the last real byte.
			int olen = output.length - 1;

			for (; olen >= 0; olen--) {
				if (output[olen] != 0)
					break;
			}

			res = new String(output, 0, olen + 1);
		}

		return res;
	}

	/**
	 * 加密
	 */
	public String encodeMessage(String str) {
		String res = "";

		if (str != null) {
			// Rounds the length up to a multiple of three, e.g. 4 characters give 6 bytes, with
			// zeros after the text.
			byte data[] = new byte[((str.length() + 2) / 3) * 3];
			byte[] temp = str.getBytes();

			System.arraycopy(temp, 0, data, 0, str.length());

			int dummy = 0;
			int outLen = ((data.length + 2) / 3) * 4;
			// Four extra characters at the front carry the seed.
			byte[] output = new byte[outLen + 4];
			int idx = 0, odx = 4; // headers

			// The seed is kept below 2^24 so it fits in the four six-bit header characters.
			int nInt = (int) (Math.random() * 16777215);
			output[0] = encodeTable[nInt & 0x3f];
			output[1] = encodeTable[(nInt >> 6) & 0x3f];
			output[2] = encodeTable[(nInt >> 12) & 0x3f];
			output[3] = encodeTable[(nInt >> 18) & 0x3f];

			for (int iInt = 0; iInt < (data.length + 2) / 3; iInt++) {
				int inChar = (data[idx++] & 0xff)
						+ ((data[idx++] & 0xff) << 8)
						+ ((data[idx++] & 0xff) << 16);

				inChar ^= nInt;
				nInt = inChar;

				output[odx++] = encodeTable[inChar & 0x3f];
				output[odx++] = encodeTable[(inChar >> 6) & 0x3f];
				output[odx++] = encodeTable[(inChar >> 12) & 0x3f];
				output[odx++] = encodeTable[(inChar >> 18) & 0x3f];
			}

			// Each trailing zero byte of data turns one character from the end of output into the
			// marker; e.g. "abcd" has two, so the last two of its 12 characters change.
			for (int pos = data.length - 1; pos >= 0; pos--) {
				if (data[pos] != 0)
					break;

				// replace the padded zeros with $
				output[output.length - dummy - 1] = 36;
				dummy++;
			}

			// Swapping comes last, after padding, because the decoder swaps back first before
			// reading the seed.
			permuteBytes(output);
			res = new String(output);

			if (res.length() > 0)
				res = "msg=" + res;
		}

		return res;
	}

	private int decodeFormFour(int char1, int char2, int char3, int char4) {
		return (char1 & 0x3f) + ((char2 & 0x3f) << 6) + ((char3 & 0x3f) << 12)
				+ ((char4 & 0x3f) << 18);
	}
}
