/*
 * Holder for one command's reply that NvrCtrl.OnCmdRsp reads: the headers as a map and as raw
 * text, the login socket, the queried device, and the streams for describe and setup.
 */
package com.drarano.framework.protocol.nusp;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SocketChannel;
import java.util.Map;

public class NvrResponse {
	public SocketChannel socket = null;
	public Map<String, String> responseHeaders = null;
	public String responseRawHeaders = null;
	public NVRDevice device = null;
	public InputStream inputStream = null;
	public OutputStream outputStream = null;
	public String errString = null;
}
