/*
 * Fetches the public IP address from the given IDNSrv on a new thread and reports it to the flow
 * engine's handler. The message type depends on the server's class: AWServer gives AWS_RSP,
 * ChinaServer gives CNS_RSP, and any other implementation gives DYN_RSP. Each response follows a
 * SEND_DEBUG_MSG packet, whose level is ERROR when no address came back.
 */
package com.drarano.srd1.app.shareport.flow.stage;

import com.drarano.srd1.app.shareport.flow.FlowEngine;
import com.drarano.srd1.app.shareport.flow.IFlow;
import com.drarano.srd1.app.shareport.flow.debug.DebugPacket;
import com.drarano.srd1.app.shareport.flow.impl.dns.AWServer;
import com.drarano.srd1.app.shareport.flow.impl.dns.ChinaServer;
import com.drarano.srd1.app.shareport.flow.impl.dns.IDNSrv;

public class GetPublicIP implements IFlow {

	FlowEngine.FlowHandler flowHandler;
	IDNSrv server;
	
	public GetPublicIP(IDNSrv server)
	{
		this.server = server;
	}
	
	@Override
	public void doFlow(final FlowEngine.FlowHandler handler) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				flowHandler = handler;
    			flowHandler = handler;
    			// A null result is still sent on as the response payload; only the debug level
    			// changes.
    			String ip = server.getPublicIP();
    			DebugPacket.LEVEL level = DebugPacket.LEVEL.NORMAL;
    			if(ip == null){
    				level = DebugPacket.LEVEL.ERROR;
    			}
    			if(server instanceof AWServer)
    			{
    				flowHandler.sendMessage(flowHandler.obtainMessage(FlowEngine.Stage.SEND_DEBUG_MSG.ordinal(), new DebugPacket().obtainPacket("Get Public IP From AWS", "Get public ip address from AWS["+ip+"]", level)));
    				flowHandler.sendMessage(flowHandler.obtainMessage(FlowEngine.Stage.AWS_RSP.ordinal(), ip));    				
    			}    				
    			else if(server instanceof ChinaServer){
    				flowHandler.sendMessage(flowHandler.obtainMessage(FlowEngine.Stage.SEND_DEBUG_MSG.ordinal(), new DebugPacket().obtainPacket("Get Public IP From Chain Server", "Get public ip address from China Server["+ip+"]", level)));
    				flowHandler.sendMessage(flowHandler.obtainMessage(FlowEngine.Stage.CNS_RSP.ordinal(), ip));
    			}    				
    			else{
    				flowHandler.sendMessage(flowHandler.obtainMessage(FlowEngine.Stage.SEND_DEBUG_MSG.ordinal(), new DebugPacket().obtainPacket("Get Public IP From Dyn Server", "Get public ip address from Dyn.com["+ip+"]", level)));
    				flowHandler.sendMessage(flowHandler.obtainMessage(FlowEngine.Stage.DYN_RSP.ordinal(), ip));
    			}
			}
		}).start();    			
	}

	@Override
	public String stageTag() {		
		// Fixed tag naming this stage.
		return "GetPublicIP";
	}

}
