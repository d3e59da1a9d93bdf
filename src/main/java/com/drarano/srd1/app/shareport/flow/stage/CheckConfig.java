/*
 * Flow stage that picks the next stage from the saved settings and posts it synchronously on the
 * caller's thread. When no account is set it posts CHECK_CONFIG_ADMIN_ONLY_RSP, otherwise
 * CHECK_CONFIG_ADMIN_MYDLINK_RSP.
 */
package com.drarano.srd1.app.shareport.flow.stage;

import android.util.Log;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.flow.FlowEngine;
import com.drarano.srd1.app.shareport.flow.IFlow;
import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;

public class CheckConfig implements IFlow{
	
	@Override
	public void doFlow(FlowEngine.FlowHandler flowHandler) {
		
		if(isAdminOnly())
		{
			Log.i("FlowEngine", "Only Admin");
			flowHandler.sendMessage(flowHandler.obtainMessage(FlowEngine.Stage.CHECK_CONFIG_ADMIN_ONLY_RSP.ordinal()));
		}
		else
		{
			Log.i("FlowEngine", "Admin and mydlink");
			flowHandler.sendMessage(flowHandler.obtainMessage(FlowEngine.Stage.CHECK_CONFIG_ADMIN_MYDLINK_RSP.ordinal()));
		}
	}

	boolean isAdminOnly()
	{
		// Reads settings from the FM singleton rather than from a delegate. A null account and an
		// empty string both count as admin-only.
		SettingInfo info = FM.getInstance().getSettingInfo();
		return (info.getMydlinkAccount()==null || 
				info.getMydlinkAccount().equals(""));
	}
	
	@Override
	public String stageTag() {
		return "CheckConfig";
	}
}
