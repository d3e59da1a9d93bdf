/*
 * Contract for registering, removing and notifying IEventOpenApi listeners; EventMgr implements
 * it.
 */
package com.drarano.framework.protocol.openapi;

public interface IEventSubject {

	public void regListener(IEventOpenApi iEvent);

	public void removeListener(IEventOpenApi iEvent);

	public void upateMsg(int eventType, Object data);
}
