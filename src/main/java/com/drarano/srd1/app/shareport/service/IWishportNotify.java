/*
 * Notices for background readiness, unsupported GPS or direct-server lookup, and a standby port
 * change carrying SettingInfo.
 */
package com.drarano.srd1.app.shareport.service;

import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;

public interface IWishportNotify
{
	void readyToTryWishPortBackground();
	
	void unSupportGPS();
	
	void unSupportGetDirectServer();

	void standbyToChangePort(SettingInfo setInfo);	
}
