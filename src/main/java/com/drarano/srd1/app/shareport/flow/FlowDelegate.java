/*
 * Gives a flow its Android context, a flag for stopping work, and the current settings.
 */
package com.drarano.srd1.app.shareport.flow;

import android.content.Context;

import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;

public interface FlowDelegate {
	public Context getContext();
	public boolean isTerminateTask();
	public SettingInfo getSettingInfo();
}
