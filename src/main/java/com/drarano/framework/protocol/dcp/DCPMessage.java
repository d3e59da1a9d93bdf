/*
 * Converts DCP text between its wire form and a key/value map. Incoming text is decoded with a
 * custom-alphabet Base64 codec, its leading "length," field is dropped, and the rest is split on
 * ';' into a class type and key=value pairs. Outgoing text goes through setMessage, and
 * encodeMessage then adds the length field and encodes it. The codec is static and shared by both
 * directions.
 */
package com.drarano.framework.protocol.dcp;

import com.drarano.framework.protocol.common.Base64EncoderDecoder;

import java.util.HashMap;
import java.util.StringTokenizer;

public class DCPMessage {
	
	/**
	 * Shared by parse and encodeMessage, so decoding and encoding use the same alphabet and the
	 * '$' passed with it.
	 */
	private static Base64EncoderDecoder enc = new Base64EncoderDecoder("qazwersdfxcvbgtyhnmjklpoiu5647382910+/POIKLMJUYTGHNBVFREWSDCXZAQ",'$');
	private String class_type = null;
	private String message = null;
	private HashMap<String,String> params = null;
	
	private DCPMessage(String class_type){	
		
		this.class_type = class_type;
		setParams(new HashMap<String,String>());
	}
	
	public static DCPMessage parse(String msg){
		
		String deCodeMsg = enc.decode(msg);
		if(msg == null){
			return null;
		}
		if(msg.length()==0){
			return null;
		}
		if(deCodeMsg == null){
			return null;
		}

		// Without a comma there is no length field to strip, so the text is rejected.
		if(deCodeMsg.indexOf(",")<0){
			return null;
		}
		
		// drop the leading length field
		String message = deCodeMsg.substring(deCodeMsg.indexOf(",")+1);

		// Rewrites class-4 text that uses commas and has no "&" or "R=". Everything after the
		// first comma becomes one L value, with its commas turned to '&' and its semicolons to
		// commas. For example, "4;M=x,y,z" becomes "4;M=x;L=y&z", and "4;M=x,a;b" becomes
		// "4;M=x;L=a,b".
		if(message.startsWith("4;") && !message.contains("&") && !message.contains("R=") && message.contains(",") ){
			String temp = message.replaceFirst(",", ";L=").replaceAll(",", "&");
			String[] subTemp = temp.split(";L=");
			String subStr0 = subTemp[0];
			String subStr1 = subTemp[1].replaceAll(";", ",");
			message = subStr0 + ";L=" + subStr1;
		}
		
		StringTokenizer st = new StringTokenizer(message,";");
		// At least the class type and two pairs are required.
		if(st.countTokens()<3){
			return null;
		}
		DCPMessage m = new DCPMessage(st.nextToken());
		// Stores the normalized text, without the length field, and not the raw decoded string.
		m.message = message;
		while (st.hasMoreTokens()){
			String str = st.nextToken();
			// One token without '=' rejects the whole message. The key ends at the first '=', so
			// values may contain '='. A repeated key keeps the last value.
			if(str.indexOf("=")<0){
				return null;
			}
			m.put(str.substring(0, str.indexOf("=")), str.substring(str.indexOf("=")+1));
		}
		return m;
	}
	
	/**
	 * Builds a message from plain, unencoded text with the same split as parse. A token without
	 * '=' makes substring(0, -1) throw, and the result becomes null.
	 */
	public static DCPMessage setMessage(String message){
		
		DCPMessage m = null;
		StringTokenizer st = new StringTokenizer(message,";");
		if(st.countTokens()<3){
			return null;
		}
		m = new DCPMessage(st.nextToken());
		m.message = message;
		while (st.hasMoreTokens()){
			try{
				String str = st.nextToken();
				m.put(str.substring(0, str.indexOf("=")), str.substring(str.indexOf("=")+1));
			}catch(IndexOutOfBoundsException e){
				m = null;
				break;
			}
		}
		return m;
	}
	
	public void put(String key, String data){
		this.getParams().put(key, data);
	}
	public String get(String key){
		if(this.getParams().containsKey(key))
			return this.getParams().get(key);
		else
			return null;
	}
	
	public String getClassType(){
		return this.class_type;
	}
	public String getMessage(){
		return message;
	}
	/**
	 * The prefix counts characters of the stored text. For example, "1;M=a;I=b" has 9 characters
	 * and is encoded as "9,1;M=a;I=b". parse never checks this count.
	 */
	public String encodeMessage(){
		
		String lengthPrefixed = message.length()+","+message;
		return enc.encode(lengthPrefixed);
	}
	
	/**
	 * The constructor installs an empty map here; put and get always go through this reference.
	 */
	public void setParams(HashMap<String,String> params) {
		this.params = params;
	}
	public HashMap<String,String> getParams() {
		return params;
	}
}
