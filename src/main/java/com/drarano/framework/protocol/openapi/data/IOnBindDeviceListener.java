/*
 * Callback contract for the outcome of binding a device: plain success, plain failure, or an error
 * event carrying a code and a message.
 */
package com.drarano.framework.protocol.openapi.data;

public interface IOnBindDeviceListener
{
	public void onBindSuccess();

	public void onBindFailed();

	public void onBindErrorEvent(String errorCode, String errorMessage);
}
