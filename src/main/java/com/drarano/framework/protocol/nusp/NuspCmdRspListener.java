/*
 * Callback that receives a command, its error code and the response.
 */
package com.drarano.framework.protocol.nusp;

public interface  NuspCmdRspListener {
	void OnCmdRsp(int cmd, int errorCode, NvrResponse nvrResponse);
}
