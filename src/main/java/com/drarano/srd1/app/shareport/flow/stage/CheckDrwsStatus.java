/*
 * Flow stage that checks which devices found by mDNS accept a DRWS login. The constructor copies
 * each packet's address, name and port into a status object. doFlow then tries a login to each
 * device on a background thread, using the delegate's ID and password. A status is marked online
 * when init returns 1, offline for any other value, and left unchanged if init throws. The list is
 * then posted as CHECK_DRWS_STATUS_RSP. The protocol object comes from FM, so an earlier stage
 * must have stored one.
 */
package com.drarano.srd1.app.shareport.flow.stage;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.flow.FlowDelegate;
import com.drarano.srd1.app.shareport.flow.FlowEngine;
import com.drarano.srd1.app.shareport.flow.IFlow;
import com.drarano.srd1.lib.protocol.drws.DrwsProtocol;
import com.drarano.srd1.lib.protocol.drws.IDrwsListener;
import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;
import com.drarano.srd1.lib.protocol.mdns.MdnsPacket;
import com.drarano.srd1.lib.protocol.mdns.MdnsPacketStatus;

import java.util.ArrayList;
import java.util.List;

public class CheckDrwsStatus implements IFlow{
	FlowDelegate mFlowDelegate;
	FlowEngine.FlowHandler mFlowHandler;
	List<MdnsPacketStatus> mMdnsStatusList;
	
	public CheckDrwsStatus(FlowDelegate d, List<MdnsPacket> statusList)
	{
		mFlowDelegate = d;
		// Stays null when no packet list is given.
		mMdnsStatusList = null;
		if(statusList==null) return ;
		// The statuses are new objects, so setting the online flags never changes the original
		// packets.
		List<MdnsPacketStatus> list = new ArrayList<MdnsPacketStatus>();
		MdnsPacketStatus status;
		for(MdnsPacket pk:statusList)
		{
			status = new MdnsPacketStatus();
			status.setAddress(pk.getAddress());
			status.setName(pk.getName());
			status.setPort(pk.getPort());
			list.add(status);
		}
		mMdnsStatusList = list;
	}
	
	@Override
	public void doFlow(FlowEngine.FlowHandler flowHandler) {
		mFlowHandler = flowHandler;
		new Thread(new Runnable() {
			public void run() {
				checkDrwsStatus();
			}
		}).start();
	}
	
	void checkDrwsStatus() {
		FM fm = FM.getInstance();
		// One shared protocol object is initialised again for each device, so the logins run one
		// after another.
		DrwsProtocol drws = fm.getDrws();

		for(MdnsPacketStatus status: mMdnsStatusList)
		{
			// A fresh SettingInfo for each device takes its IP and port from the packet and its
			// credentials from the delegate.
			SettingInfo si = new SettingInfo();
			si.setIp(status.getAddress().getHostAddress());
			si.setPort(status.getPort());
			si.setId(mFlowDelegate.getSettingInfo().getId());
			si.setPwd(mFlowDelegate.getSettingInfo().getPwd());
			try {
				// 1 means the device accepted the login
				if( drws.init(si, new IDrwsListener() {
					@Override
					public void error(int result, String rsp) {

					}

					@Override
					public void progress(int percentage, int total) {

					}

					@Override
					public void taskCompleted(long command, String taskId, String result) {

					}
				}) == 1L)
				{
					status.setOnline(true);
				}
				else
				{
					status.setOnline(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Posted only after every device has been tried; the payload is the same list, now
		// carrying the online flags.
		mFlowHandler.sendMessage(mFlowHandler.obtainMessage(FlowEngine.Stage.CHECK_DRWS_STATUS_RSP.ordinal(),mMdnsStatusList));
	}

	@Override
	public String stageTag() {
		return "CheckDrwsStatus";
	}
}
