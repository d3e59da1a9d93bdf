/*
 * readMjpegFrame scans byte by byte to the JPEG start marker and keeps what came before as header
 * text. It then reads the frame either by the Content-Length found there or by scanning for the
 * end marker, and decodes it to a Bitmap. Each call consumes exactly one part, so calls must
 * follow one another.
 */
package com.drarano.srd1.app.shareport.ctrl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a multipart/x-mixed-replace camera stream one JPEG frame at a time. Each part holds a
 * boundary line and headers, then the JPEG; the frame length comes from the part's Content-Length
 * header, or else the frame runs to the JPEG end marker.
 */
public class MjpegInputStream extends DataInputStream {
	/**
	 * Bytes allowed before the start marker; a stream without one fails once 4097 bytes are
	 * collected instead of buffering without end.
	 */
	private static final int HEADER_MAX_LENGTH = 4096;
	private static final String CONTENT_LENGTH = "content-length:";

	public MjpegInputStream(InputStream in) {
		// A 64 KiB buffer keeps the single-byte reads below from reaching the source each time.
		super(new BufferedInputStream(in, 64 * 1024));
	}

	/**
	 * Returns the next frame, or null when its bytes are not a picture. Throws at the end of the
	 * stream.
	 */
	public Bitmap readMjpegFrame() throws IOException {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		// Masking with 0xFF gives values 0 to 255, so the comparison with 0xFF can match; readByte
		// throws EOFException at the end of the stream.
		int prev = readByte() & 0xFF;
		int cur = readByte() & 0xFF;
		// boundary and part headers, up to the JPEG start marker FF D8
		while (!(prev == 0xFF && cur == 0xD8)) {
			header.write(prev);
			if (header.size() > HEADER_MAX_LENGTH) {
				throw new IOException("no frame start in the stream");
			}
			prev = cur;
			cur = readByte() & 0xFF;
		}

		// ISO-8859-1 maps each byte to one char, so the header text keeps every byte.
		int length = getContentLength(header.toString("ISO-8859-1"));
		ByteArrayOutputStream frame = new ByteArrayOutputStream(length > 0 ? length : 64 * 1024);
		frame.write(0xFF);
		frame.write(0xD8);
		// Content-Length counts the whole JPEG, and its first two bytes are already in the frame,
		// so a length of 5000 reads 4998 more bytes; a missing, unparsable or small length of 2 or
		// less uses the marker scan.
		if (length > 2) {
			byte[] rest = new byte[length - 2];
			readFully(rest);
			frame.write(rest, 0, rest.length);
		} else {
			// no length: read up to the end marker FF D9
			prev = 0;
			while (true) {
				cur = read();
				if (cur < 0) {
					throw new EOFException();
				}
				frame.write(cur);
				if (prev == 0xFF && cur == 0xD9) {
					break;
				}
				prev = cur;
			}
		}
		byte[] data = frame.toByteArray();
		// decodeByteArray returns null for data it cannot decode, and that is the null the caller
		// receives.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	private int getContentLength(String header) {
		for (String line : header.split("\r?\n")) {
			String l = line.trim();
			// The match ignores case and surrounding space, so "Content-Length: 5000" gives 5000;
			// a bad number gives -1.
			if (l.toLowerCase().startsWith(CONTENT_LENGTH)) {
				try {
					return Integer.parseInt(l.substring(CONTENT_LENGTH.length()).trim());
				} catch (NumberFormatException e) {
					return -1;
				}
			}
		}
		return -1;
	}
}
