/*
 * Holds the outcome of one request as a plain mutable value. The request code fills it through
 * setters and callers read it back through getters, so it holds no logic of its own.
 */
package com.drarano.srd1.lib.net;

/**
 * Result of one HttpConn request. The status code stays 0 unless a reply was read, and the data
 * holds the body, or the error text when the request failed.
 */
public class HttpConnResponse {
	int sessionID;
	int statusCode = 0;
	String responseData = "";

	public void setSessionID(int sessionID) {
		this.sessionID = sessionID;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getResponseData() {
		return responseData;
	}

	public void setResponseData(String responseData) {
		this.responseData = responseData;
	}
}
