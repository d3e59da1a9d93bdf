/*
 * Shared status constants, a logger gated by level, and numeric helpers. The logger prefixes each
 * line with a timestamp and hands it to Logers.d. The helpers convert between dotted IPv4 strings
 * and ints in either byte order, sleep one second at a time, encode a byte with one of eight
 * selectable formulas, and pack or unpack bytes in fixed endianness. LOG_LEVEL is a mutable static
 * read by both LOG_ methods, so setLogLevel changes the output for every caller at once.
 */
package com.drarano.mydlink.util;

import com.drarano.mydlink.controller.IDebugListener;

import java.net.Socket;
import java.util.Calendar;

public class Common extends java.lang.Object {

	public static final long CHANNEL_STATE_INIT = 1;
	public static final long CHANNEL_STATE_DATA = 2;
	public static final long CHANNEL_STATE_EXIT = 3;

	public static final int SUCCESS = 0;
	public static final int FAILURE = -1;

	public static final int ERR_TUNNEL_FULL = -10;
	public static final int ERR_TUNNEL_STOP = -111;
	public static final int ERR_TUNNEL_STOPRELAY = -112;
	public static final int RELAY_ERR_FETCHFAIL = -20;

	public static final int LOG_LEVEL_NONE = 0;
	public static final int LOG_LEVEL_ERROR = 1;
	public static final int LOG_LEVEL_INFO = 2;
	public static final int LOG_LEVEL_DEBUG = 4;

	/**
	 * Each log method passes when its own level is at most this value. The default DEBUG (4)
	 * therefore lets both ERROR (1) and DEBUG messages through, and NONE (0) silences both.
	 */
	public static int LOG_LEVEL = LOG_LEVEL_DEBUG;
	public static final int MAX_TUNNEL_NUM = 10;
	public static final int MAX_CHANNEL_NUM = 30;
	public static final int TUNNEL_STATE_FREE = 0;
	public static final int TUNNEL_STATE_USED = 1;

	public static final int TUNNEL_ERR_NONE = 0;
	public static final int TUNNEL_ERR_TUNNELNOTREADY = 1;

	public static IDebugListener debugListener;

	public static final int SERVER_STATE_XSERVERFAIL = -10;
	public static final int SERVER_STATE_RELAYFAIL = -11;
	
	// Most significant byte first
	public static String intToIp(int ipAddress) {
        // Shifts each octet down to the low byte and masks it, so 0xC0A80001 gives 192.168.0.1.
        // The & 0xFF also drops the sign bits that >> copies in for negative ints.
        return ((ipAddress >> 24) & 0xFF) + "." + ((ipAddress >> 16 ) & 0xFF)+"." + ((ipAddress >> 8 ) & 0xFF)+"." + (ipAddress & 0xFF) ;
    }
	
	// Least significant byte first
	public static String intToIpNew(int ipAddress) {
        // The same octets in reverse order, for ints whose lowest byte holds the first octet. For
        // example, 0x0100A8C0 gives 192.168.0.1.
        return (ipAddress & 0xFF) + "." + ((ipAddress >> 8 ) & 0xFF)+"." + ((ipAddress >> 16 ) & 0xFF)+"." + ((ipAddress >> 24) & 0xFF) ;
    }

    public static Long ipToInt(String addr)
    {
        String[] addrArray = addr.split("\\.");
        long num = 0;
        for (int i = 0; i < addrArray.length; i++) {
            num=(long) (num+(Integer.parseInt(addrArray[i])%256*Math.pow(256,3-i)));
        }
        
        return num;
    }
    
	private static synchronized void emitMessage(String message) {
		// The %1$ index reuses the single Calendar argument for every field, so the prefix reads
		// year-month-day followed by 24-hour time, all in brackets.
		Logers.d(String.format("[%1$tY-%1$tm-%1$td %1$tT] ", Calendar.getInstance()) + message);
	}

	public static void setLogLevel(int level) {
		LOG_LEVEL = level;
	}

	public static synchronized void LOG_ERROR(String classname, String output, Exception e) {
		if (LOG_LEVEL_ERROR <= LOG_LEVEL) {
			// Only the top stack frame is reported, as its line number and method name, so the
			// exception's trace must hold at least one frame.
			StackTraceElement el = e.getStackTrace()[0];
			String stackinfo = el.getLineNumber() + ":" + el.getMethodName();

			emitMessage("[" + classname + "][" + output + "] Error=" + e.getMessage() + ", " + stackinfo);
		}
	}

	public static synchronized void LOG_DEBUG(String classname, String output, String message) {
		if (LOG_LEVEL_DEBUG <= LOG_LEVEL) {
			emitMessage("[" + classname + "][" + output + "]" + message);
		}
	}

	public static int countdownsleep(int sec) {
		// Blocks for about sec seconds, one sleep per loop. An interrupt is printed and the loop
		// keeps going. Zero or a negative sec returns at once.
		for (int i = 0; i < sec; i++) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	public static void DebugSocket(String debugfromname, Socket socket) {
		
		try {
			
			// Any exception is caught and replaced by a fixed log line. This includes a null
			// socket, or a null address from an unbound or unconnected socket.
			LOG_DEBUG("DebugSocket", debugfromname,
					socket.getLocalSocketAddress().toString() + "to" + socket.getRemoteSocketAddress().toString() + " isClosed = " + socket.isClosed());
		
		}catch (Exception e) {	
			Logers.d(" debug socket error null @@" );
		}
	
	}

	/*
	 * Encodes one byte into four bytes with the formula chosen by EncodeType.
	 * Returns 0 on success, -1 for an unknown type.
	 */
	public static int EncodeValue(byte EncodeSrcValue, byte[] EncodeValueResult, int EncodeType) {
		// Java bytes are signed, so negative values are shifted up by 256 to get the unsigned 0 to
		// 255 that the formulas use. For example, byte -1 becomes 255.
		double uEncodeSrcValue;

		if (EncodeSrcValue < 0)
			uEncodeSrcValue = new Double(EncodeSrcValue + 256);
		else
			uEncodeSrcValue = new Double(EncodeSrcValue);

		boolean flgEncode = false;
		// Every case writes all four slots, so EncodeValueResult needs at least four elements.
		// Each value is narrowed by byteValue to its low 8 bits. Any type outside 1 to 8 leaves
		// the array untouched and returns -1.
		switch(EncodeType) {
		case 1:
			EncodeValueResult[0] = new Double(1234 * (Math.pow(uEncodeSrcValue, 2)) + uEncodeSrcValue % 256).byteValue();
			EncodeValueResult[1] = new Double((5678 * (Math.pow(uEncodeSrcValue, 2)) + uEncodeSrcValue) % 256).byteValue();
			EncodeValueResult[2] = new Double((7890 * (Math.pow(uEncodeSrcValue, 2)) + uEncodeSrcValue) % 256).byteValue();
			EncodeValueResult[3] = new Double((1357 * (Math.pow(uEncodeSrcValue, 2)) + uEncodeSrcValue) % 256).byteValue();
			flgEncode = true;
			break;

		case 2:
			EncodeValueResult[0] = new Double(3421 * (1234 + (Math.pow(uEncodeSrcValue, 2))) % 256).byteValue();
			EncodeValueResult[1] = new Double(2413 * (5678 + Math.pow(uEncodeSrcValue, 2)) % 256).byteValue();
			EncodeValueResult[2] = new Double(7893 * (7890 + Math.pow(uEncodeSrcValue, 2)) % 256).byteValue();
			EncodeValueResult[3] = new Double(7315 * (1357 + Math.pow(uEncodeSrcValue, 2)) % 256).byteValue();
			flgEncode = true;
			break;

		case 3:
			// Cases 3, 6 and 7 truncate to int before %, so the modulus is integer math. For an
			// input of 255, the square 65025 times 65536 exceeds int range and wraps before % 255
			// is taken.
			EncodeValueResult[0] = new Integer((new Double(Math.pow(uEncodeSrcValue, 2)).intValue()) * 65536 % 255).byteValue();
			EncodeValueResult[1] = new Integer(new Double(uEncodeSrcValue * uEncodeSrcValue * uEncodeSrcValue).intValue() * 5536 % 255).byteValue();
			EncodeValueResult[2] = new Integer(new Double(Math.pow(uEncodeSrcValue, 2)).intValue() * 6536 % 255).byteValue();
			EncodeValueResult[3] = new Integer(new Double(uEncodeSrcValue * uEncodeSrcValue * uEncodeSrcValue).intValue() * 60536 % 255).byteValue();
			flgEncode = true;
			break;

		case 4:
			EncodeValueResult[0] = new Integer(new Double(12345 + 7 * Math.pow(uEncodeSrcValue, 3)).intValue() % 234).byteValue();
			EncodeValueResult[1] = new Integer(new Double(56789 + 57 * Math.pow(uEncodeSrcValue, 3)).intValue() % 222).byteValue();
			EncodeValueResult[2] = new Integer(new Double(1254 + 13 * Math.pow(uEncodeSrcValue, 3)).intValue() % 253).byteValue();
			EncodeValueResult[3] = new Integer(new Double(5566 + 27 * Math.pow(uEncodeSrcValue, 3)).intValue() % 256).byteValue();
			flgEncode = true;
			break;

		case 5:
			EncodeValueResult[0] = new Integer(new Double(12345 + (3.1415 * uEncodeSrcValue)).intValue() % 256).byteValue();
			EncodeValueResult[1] = new Integer(new Double(65536 + (3.1415 * uEncodeSrcValue)).intValue() % 256).byteValue();
			EncodeValueResult[2] = new Integer(new Double(77889 + (3.1415 * uEncodeSrcValue)).intValue() % 255).byteValue();
			EncodeValueResult[3] = new Integer(new Double(98764 + (3.1415 * uEncodeSrcValue)).intValue() % 251).byteValue();
			flgEncode = true;
			break;

		case 6:
			EncodeValueResult[0] = new Integer((new Integer(new Double(Math.pow(uEncodeSrcValue, 2)).intValue()) * 65536 % 123)).byteValue();
			EncodeValueResult[1] = new Integer((new Integer(new Double(Math.pow(uEncodeSrcValue, 2)).intValue()) * 65536 % 89)).byteValue();
			EncodeValueResult[2] = new Integer((new Integer(new Double(Math.pow(uEncodeSrcValue, 2)).intValue()) * 65536 % 174)).byteValue();
			EncodeValueResult[3] = new Integer((new Integer(new Double(Math.pow(uEncodeSrcValue, 2)).intValue()) * 65536 % 56)).byteValue();
			flgEncode = true;
			break;

		case 7:
			EncodeValueResult[0] = new Integer(new Double(123 + (uEncodeSrcValue * uEncodeSrcValue * uEncodeSrcValue)).intValue() % 231).byteValue();
			EncodeValueResult[1] = new Integer(new Double(457 + (uEncodeSrcValue * uEncodeSrcValue * uEncodeSrcValue)).intValue() % 220).byteValue();
			EncodeValueResult[2] = new Integer(new Double(193 + (uEncodeSrcValue * uEncodeSrcValue * uEncodeSrcValue)).intValue() % 255).byteValue();
			EncodeValueResult[3] = new Integer(new Double(102 + (uEncodeSrcValue * uEncodeSrcValue * uEncodeSrcValue)).intValue() % 135).byteValue();
			flgEncode = true;
			break;

		case 8:
			EncodeValueResult[0] = new Integer(new Double(2567.5 + (3.1415 * uEncodeSrcValue)).intValue() % 134).byteValue();
			EncodeValueResult[1] = new Integer(new Double(8932.5 + (5.1415 * uEncodeSrcValue)).intValue() % 255).byteValue();
			EncodeValueResult[2] = new Integer(new Double(7812.5 + (7.1415 * uEncodeSrcValue)).intValue() % 230).byteValue();
			EncodeValueResult[3] = new Integer(new Double(8764.5 + (9.1415 * uEncodeSrcValue)).intValue() % 255).byteValue();
			flgEncode = true;
			break;

		default:
			break;
		}

		if (flgEncode == true)
			return 0;
		else
			return -1;
	}

	public static short BytetoShort(byte[] buf) {
		short value;
		// Little-endian: buf[0] is the low byte and is masked so its sign does not spread. buf[1]
		// keeps its sign through the short cast. For example, {0x34, 0x12} gives 0x1234.
		value = (short) ((buf[1] << 8) | (buf[0] & 0xFF));

		return value;
	}

	public static int BytetoInt(byte[] buf) {
		int value = 0;

		// Big-endian, the opposite of BytetoShort, so buf[0] lands in the top 8 bits. For example,
		// {0x12, 0x34, 0x56, 0x78} gives 0x12345678.
		for (int i = 0; i < 4; i++) {
			int shift = (3 - i) * 8;
			value += (buf[i] & 0xFF) << shift;
		}
		return value;
	}

	public static byte[] shorttoByte(short value) {
		// Low byte first, so the result round-trips through BytetoShort.
		return new byte[] { (byte) value, (byte) (value >>> 8) };
	}

	public static int htonl(int value) {
		// First swaps the 16-bit halves, then swaps the bytes within each half, reversing all four
		// bytes whatever the host order. For example, 0x12345678 becomes 0x56781234 and then
		// 0x78563412. Using >>> keeps the sign bit from being copied in.
		value = (value & 0xFFFF) << 16 | (value & 0xFFFF0000) >>> 16;
		value = (value & 0x00FF00FF) << 8 | (value & 0xFF00FF00) >>> 8;
		return value;
	}

}
