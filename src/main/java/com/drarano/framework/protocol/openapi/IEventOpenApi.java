/*
 * Callback that receives an event code and its payload from an event subject.
 */
package com.drarano.framework.protocol.openapi;

public interface IEventOpenApi {

	public void onOpenApiRcv(int retCode, Object data);

}
