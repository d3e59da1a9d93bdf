/*
 * Listeners receive events, and DCPSender polls them for one pending command string.
 */
package com.drarano.framework.protocol.dcp;

import java.util.EventListener;

public interface DCPListener extends EventListener{
	
	public boolean receive(DCPEvent e);
	public String getCommand();
	public void clearCommand();
}
