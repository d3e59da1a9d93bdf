/*
 * Event whose source is the object being announced; DCPReceiver passes the parsed DCPMessage.
 */
package com.drarano.framework.protocol.dcp;

import java.util.EventObject;

public class DCPEvent extends EventObject{

	private static final long serialVersionUID = -2596627176309411953L;

	public DCPEvent(Object source) {
		super(source);
	}
}
