/*
 * Callback that receives an event code and optional data, such as the session string after login.
 */
package com.drarano.framework.protocol.nusp;

public interface NvrListener {
	public void onEvent(int event,Object obj);
}
