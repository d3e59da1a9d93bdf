/*
 * Flow stage that logs in to the device over DRWS on a background thread, using the delegate's
 * settings, and reports the outcome to the flow handler. On success the connected DrwsProtocol is
 * stored with FM.setDrws so later stages can reuse it. Each outcome posts a SEND_DEBUG_MSG entry,
 * then either CHECK_DRWS_LOGIN_OK with the settings or CHECK_DRWS_LOGIN_NG with the raw init
 * result. doFlow stores the handler before the thread starts because sendFeedback needs it.
 */
package com.drarano.srd1.app.shareport.flow.stage;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.flow.FlowDelegate;
import com.drarano.srd1.app.shareport.flow.FlowEngine;
import com.drarano.srd1.app.shareport.flow.IFlow;
import com.drarano.srd1.app.shareport.flow.debug.DebugPacket;
import com.drarano.srd1.lib.protocol.drws.DrwsProtocol;
import com.drarano.srd1.lib.protocol.drws.IDrwsListener;
import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;

public class CheckDrwsLogin implements IFlow {
	/**
	 * Holds the last init return code and is sent as the NG payload; it is not updated when init
	 * throws.
	 */
	Long mDrwsRsl;
	FlowEngine.FlowHandler mFlowHandler;
	FlowDelegate mDelegate;

	public CheckDrwsLogin(FlowDelegate d) {
		mDelegate = d;
	}

	void sendFeedback(boolean bFlag) {
		// Once the delegate reports termination, neither the debug entry nor the result is posted.
		if(mDelegate.isTerminateTask()) return ;

		SettingInfo si = mDelegate.getSettingInfo();
		String ip = si.getIp();
		int prt = si.getPort();
		if(bFlag)
		{
			// The debug entry is queued before the result, so the handler receives it first.
			mFlowHandler.sendMessage(mFlowHandler.obtainMessage(
					FlowEngine.Stage.SEND_DEBUG_MSG.ordinal(),
					new DebugPacket().obtainPacket("Check Drws Login", "From IP["+ ip +"]"+" Port["+ prt +"]"+", Result=OK")));
			mFlowHandler.sendMessage(mFlowHandler.obtainMessage(FlowEngine.Stage.CHECK_DRWS_LOGIN_OK.ordinal(), si));
		}
		else
		{
			mFlowHandler.sendMessage(mFlowHandler.obtainMessage(
					FlowEngine.Stage.SEND_DEBUG_MSG.ordinal(),
					new DebugPacket().obtainPacket("Check Drws Login", "From IP["+ ip +"]"+" Port["+ prt +"]"+", Result=NG", DebugPacket.LEVEL.ERROR)));
			mFlowHandler.sendMessage(mFlowHandler.obtainMessage(FlowEngine.Stage.CHECK_DRWS_LOGIN_NG.ordinal(), mDrwsRsl));
		}
	}

	@Override
	public void doFlow(FlowEngine.FlowHandler flowHandler) {
		mFlowHandler = flowHandler;
		loginDrws();
	}

	/**
	 * Every callback is empty, so only the value returned by init decides the outcome.
	 */
	class DrwsListener implements IDrwsListener {

		@Override
		public void error(int result, String rsp) {

		}

		@Override
		public void progress(int cmdType, int percentage) {

		}

		@Override
		public void taskCompleted(long command, String response,
				String returnCode) {

		}
	}

	private void loginDrws() {
		final DrwsProtocol drws = new DrwsProtocol();

		new Thread(new Runnable() {
			public void run() {
				try {
					mDrwsRsl = drws.init(mDelegate.getSettingInfo(), new DrwsListener());
					// 1 means login succeeded
					if (mDrwsRsl != 1L) {
						sendFeedback(false);
					} else {
						FM.getDrws();
						// The new protocol object replaces whatever FM held before the success
						// message goes out.
						FM.setDrws(drws);
						sendFeedback(true);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					// A throw from init or from the FM calls counts as a failed login.
					sendFeedback(false);
				}
			}
		}).start();
	}

	@Override
	public String stageTag() {
		return "CheckDrwsLogin";
	}
}
