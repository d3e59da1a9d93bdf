/*
 * One step of a flow, run with the handler that drives it.
 */
package com.drarano.srd1.app.shareport.flow;

public interface IFlow {

	public void doFlow(FlowEngine.FlowHandler handler);
	public String stageTag();
}
