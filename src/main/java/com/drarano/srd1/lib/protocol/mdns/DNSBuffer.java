/*
 * Reads a received DNS packet field by field, or builds a new one, with the mode chosen by the
 * constructor. Reading moves pos forward from start and throws IllegalArgumentException before any
 * field would pass end. A truncated packet therefore gives that exception rather than an index
 * error. Writing appends to a stream that toByteArray returns.
 */
package com.drarano.srd1.lib.protocol.mdns;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Reads and writes the fields of a DNS packet: big-endian numbers and names made of labels, with
 * compression pointers when reading.
 */
public class DNSBuffer {
	final byte[] data;
	/**
	 * Compression offsets count from start, the packet's first byte inside data, not from index 0
	 * of the array.
	 */
	final int start;
	final int end;
	int pos;
	ByteArrayOutputStream out;

	/** A buffer to read a received packet from. */
	DNSBuffer(byte[] data, int offset, int length) {
		this.data = data;
		this.start = offset;
		this.end = offset + length;
		this.pos = offset;
	}

	/** A buffer to write a packet into. */
	DNSBuffer() {
		this.data = null;
		this.start = 0;
		this.end = 0;
		this.out = new ByteArrayOutputStream();
	}

	int readByte() {
		if (pos >= end)
			throw new IllegalArgumentException("DNS packet too short");
		return data[pos++] & 0xFF;
	}

	int readShort() {
		// The left readByte runs first, so the first byte becomes the high byte: 0x01 then 0xBB
		// gives 443.
		return (readByte() << 8) | readByte();
	}

	long readInt() {
		// The cast to long keeps a first half of 0x8000 or more from making the result negative.
		return ((long) readShort() << 16) | readShort();
	}

	void skip(int n) {
		if (n < 0 || pos + n > end)
			throw new IllegalArgumentException("DNS packet too short");
		pos += n;
	}

	/**
	 * Reads a name at the current position and returns it dotted, without a trailing dot.
	 */
	String readName() {
		int[] p = { pos };
		String name = readName(p, 0);
		pos = p[0];
		return name;
	}

	private String readName(int[] p, int depth) {
		// Each pointer adds one level, so a looping pointer chain, such as a name pointing at
		// itself, fails at the 17th nested pointer instead of recursing forever.
		if (depth > 16)
			throw new IllegalArgumentException("DNS name pointer loop");
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (p[0] >= end)
				throw new IllegalArgumentException("DNS name past the packet end");
			int len = data[p[0]] & 0xFF;
			if (len == 0) {
				p[0]++;
				break;
			}
			// The top two bits set mark a pointer whose other 14 bits are an offset; e.g. bytes
			// 0xC0 0x0C point 12 bytes into the packet.
			if ((len & 0xC0) == 0xC0) {
				if (p[0] + 1 >= end)
					throw new IllegalArgumentException("DNS name past the packet end");
				int target = start + (((len & 0x3F) << 8) | (data[p[0] + 1] & 0xFF));
				// The caller's position moves only past the two pointer bytes; the rest of the
				// name is read at the target with its own cursor, and a pointer always ends the
				// name.
				p[0] += 2;
				int[] q = { target };
				String rest = readName(q, depth + 1);
				if (sb.length() > 0 && rest.length() > 0)
					sb.append('.');
				sb.append(rest);
				return sb.toString();
			}
			if (p[0] + 1 + len > end)
				throw new IllegalArgumentException("DNS label past the packet end");
			if (sb.length() > 0)
				sb.append('.');
			sb.append(text(data, p[0] + 1, len));
			p[0] += 1 + len;
		}
		return sb.toString();
	}

	static String text(byte[] b, int off, int len) {
		try {
			return new String(b, off, len, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(b, off, len);
		}
	}

	void writeShort(int v) {
		out.write((v >> 8) & 0xFF);
		out.write(v & 0xFF);
	}

	/** Writes a dotted name as labels, without compression. */
	void writeName(String name) {
		for (String label : name.split("\\.")) {
			if (label.length() == 0)
				continue;
			byte[] b;
			try {
				b = label.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				b = label.getBytes();
			}
			// Labels longer than 63 bytes are cut to 63, because a length byte with its top bits
			// set would read as a pointer.
			out.write(Math.min(b.length, 63));
			out.write(b, 0, Math.min(b.length, 63));
		}
		out.write(0);
	}

	byte[] toByteArray() {
		return out.toByteArray();
	}

	/**
	 * Copies a part of a packet for a debug dump, with every byte that is not printable ASCII
	 * shown as '.'.
	 */
	public static byte[] bytesToString(byte[] buffer, int offset, int length) {
		byte[] r = new byte[length];
		for (int i = 0; i < length; i++) {
			byte b = buffer[offset + i];
			r[i] = (b >= 0x20 && b < 0x7F) ? b : (byte) '.';
		}
		return r;
	}
}
