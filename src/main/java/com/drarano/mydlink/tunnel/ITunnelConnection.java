/*
 * Declares a tunnel connection's lifecycle: init, connect, keepalive handling, sending and
 * receiving TunnelData, and close.
 */
package com.drarano.mydlink.tunnel;

import com.drarano.mydlink.util.SystemConfig;

public interface ITunnelConnection {
	
	//初始化
	public int init();
	
	//发起connect
	public int connect();
	
	//处理keepalive
	public void keepAlive( SystemConfig config, TunnelData data, int timeoutMs );
	
	//发送数据
	public int send( TunnelData data );
	
	//接收数据
	public int recv( TunnelData data );
	
	//关闭
	public int close();

}
