/*
 * Wraps the reply to one command: command id, response code (EXCEPTION_DEFAULT until set),
 * message, sent text, raw text and a responseData object of varying type. Each getResponse
 * accessor checks the runtime type and returns the object cast. If the object is absent or of
 * another type, it returns a fallback: null, 0 or false. Callers must pick the accessor that
 * matches the command's output.
 */
package com.drarano.framework.protocol.common;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class CmdResult {
	/*support object is map,string,inputstream,bimap,integer,List list(String),bool*/
	public static int EXCEPTION_TIMEOUT = -1;/*exception that http connection timeout*/
	public static int EXCEPTION_DEFAULT = 0;
	public static int RESPONSE_OK = 200;/*success return*/
	public static int RESULT_FAIL = -10;/*failed return*/
	public int cmd;
	public int responseCode;
	public String responseMessage;
	public String sendCommand;
	public String originalData;

	public Object responseData;

	public CmdResult(int cmd){

		this.cmd = cmd;
		responseCode = EXCEPTION_DEFAULT;
		responseMessage = "";
		sendCommand = "";
		responseData = null;
		originalData = "";
	}
	/**
	 * Only the Map type is checked, not its keys or values. A map holding non-String entries
	 * passes here and fails later, where an entry is used as a String.
	 */
	@SuppressWarnings("unchecked")
	public Map<String,String> getResponseMap()
	{
		Map<String,String> responseObject = null;
		try{
			if( responseData != null) {
				if(Map.class.isInstance( responseData)) {
					responseObject = ( Map<String, String>) responseData;
				}
			}
		}
		catch (Exception e) {
		}
		return responseObject;
	}

	/**
	 * Parses the text form of responseData instead of casting. An Integer 7 or a String "7" both
	 * give 7, while "7.5" or "abc" throw inside and give 0, which looks the same as a real 0.
	 */
	public int getResponseInt()
	{
		int responseint = 0;
		try{
			if( responseData != null) {
				responseint = (Integer.valueOf(responseData.toString()));
			}
		}
		catch (Exception e) {
		}
		return responseint;
	}

	@SuppressWarnings("unchecked")
	public List<String> getResponseList()
	{
		List<String> responseObj = null;
		try{
			if( responseData != null) {
				if(List.class.isInstance( responseData)) {
					responseObj = ( List<String>) responseData;
				}
			}
		}
		catch (Exception e) {
		}
		return responseObj;
	}
	public boolean getResponseBool()
	{
		boolean result = false;
		try{
			if( responseData != null) {
				if(Boolean.class.isInstance( responseData)) {
					result = (Boolean) responseData;
				}
			}
		}
		catch (Exception e) {
		}
		return result;
	}
	public InputStream getResponseInputStream()
	{
		InputStream responseinput = null;
		try{
			if( responseData != null) {
				if(InputStream.class.isInstance( responseData)) {

					responseinput = (InputStream) responseData;
				}
			}
		}
		catch (Exception e) {
		}
		return responseinput;
	}
	public Bitmap getResponseBitmap()
	{
		Bitmap bmp = null;
		try{
			if( responseData != null) {
				if(Bitmap.class.isInstance( responseData)) {
					bmp = (Bitmap) responseData;
				}
			}
		}
		catch (Exception e) {
		}
		return bmp;
	}
}
