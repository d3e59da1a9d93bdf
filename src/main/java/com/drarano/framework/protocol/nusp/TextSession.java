/*
 * Maps the command keywords of a text session protocol to CommandType values through one shared
 * lookup table, and builds command headers with an empty body. The table is a static field filled
 * by the private constructor, so it exists only after getInstance has run once. genCommand is
 * static and needs no instance.
 */
package com.drarano.framework.protocol.nusp;

import java.util.HashMap;
import java.util.Map;

public class TextSession {
	public static TextSession mInstance;
	/**
	 * Static but assigned in the constructor, so it is null until the first getInstance call.
	 */
	public static Map<String, CommandType> mCommandMap;
	public static final String ACK = "ACK";
	public static final String KICKBYSERVER = "KICKBYSERVER";
	public static final String PROFILEINFO = "PROFILEINFO";
	public static final String EVENTACTIONINFO = "EVENTACTIONINFO";
	public static final String TEXTTRANSACTION = "TEXTTRANSACTION";
	public static final String TEXTCONNECTDATA = "TEXTTRANSACTION";
	public static final String USERLOGOUT = "USERLOGOUT";
	public static final String KEEPALIVE = "KEEPALIVE";
	public static final String TEXTTESTCONNECT = "TEXTTESTCONNECT";
	public static final String TEXTCONNECT = "TEXTCONNECT";
	public static final String TEXTDISCONNECT = "TEXTDISCONNECT";
	
	private static final String NUTEXTSESSION_VERSION = "NUTEXTSESSION/1.0";
	private TextSession(){
		mCommandMap = new HashMap<String, CommandType>();
		mCommandMap.put(ACK, CommandType.EACK);
		mCommandMap.put(KICKBYSERVER, CommandType.EKICKBYSERVER);
		mCommandMap.put(PROFILEINFO, CommandType.EPROFILEINFO);
		mCommandMap.put(EVENTACTIONINFO, CommandType.EEVENTACTIONINFO);
		mCommandMap.put(TEXTTRANSACTION, CommandType.ETEXTTRANSACTION);
		// TEXTCONNECTDATA holds the same string as TEXTTRANSACTION, so this put replaces the entry
		// above, and the key "TEXTTRANSACTION" looks up ETEXTCONNECTDATA.
		mCommandMap.put(TEXTCONNECTDATA, CommandType.ETEXTCONNECTDATA);
		mCommandMap.put(USERLOGOUT, CommandType.EKEEPALIVE);
		mCommandMap.put(KEEPALIVE, CommandType.EKEEPALIVE);
		mCommandMap.put(TEXTTESTCONNECT, CommandType.ETEXTTESTCONNECT);
		mCommandMap.put(TEXTCONNECT, CommandType.ETEXTCONNECT);
		mCommandMap.put(TEXTDISCONNECT, CommandType.ETEXTDISCONNECT);
	}
	
	
	/**
	 * Builds the instance, and the command map with it, on the first call; later calls return the
	 * same object.
	 */
	public static TextSession getInstance() {
		if (mInstance == null) {
			mInstance = new TextSession();
		} 
		return mInstance;
	}
	
	/**
	 * Returns null for any keyword not in the table, as HashMap.get does.
	 */
	public CommandType getCommandType(String key) {
		return mCommandMap.get(key);
	}
	
	public static String genCommand(String cmd) {
		String ret = "";
		// For "KEEPALIVE" the result is "KEEPALIVE NUTEXTSESSION/1.0\r\nContent-Length:0\r\n\r\n":
		// a request line, a zero-length header and the blank line that ends the header block.
		ret = cmd + " " + NUTEXTSESSION_VERSION + "\r\n";
		ret += "Content-Length:" + 0 + "\r\n" + "\r\n";
		return ret;
	}
	
	public static enum CommandType {
		EACK,
		EKICKBYSERVER,
		EPROFILEINFO,
		EEVENTACTIONINFO,
		ETEXTTRANSACTION,
		ETEXTCONNECTDATA,
		EUSERLOGOUT,
		EKEEPALIVE,
		ETEXTTESTCONNECT,
		ETEXTCONNECT,
		ETEXTDISCONNECT
	}
	enum TextSessionKickReason {
		Kick_StopNetworkService,Kick_UserTimeout,Kick_RemoveUser,Kick_TextSessionTimeout, 
	}
}
