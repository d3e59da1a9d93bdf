/*
 * Callback interface through which a CmdResult is delivered via onCmdRcv().
 */
package com.drarano.framework.protocol.common;

public interface ICmdListener {
	public void onCmdRcv(CmdResult result);
}
