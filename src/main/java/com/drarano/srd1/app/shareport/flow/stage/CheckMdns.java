/*
 * Flow stage that browses the local network for "_http._tcp.local" services for about ten seconds
 * and reports every response packet. doFlow clears the list and starts an MdnsMonitor. The query
 * is sent only after MDNS_READY, and responses are appended as they arrive. The run ends at the
 * 10000 ms timeout or on the first MDNS_ERR, whichever comes first. Ending stops the monitor,
 * nulls mMdns, stores the list in FM and posts CHECK_MDNS_RSP unless the delegate is terminating.
 */
package com.drarano.srd1.app.shareport.flow.stage;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.flow.FlowDelegate;
import com.drarano.srd1.app.shareport.flow.FlowEngine;
import com.drarano.srd1.app.shareport.flow.IFlow;
import com.drarano.srd1.lib.protocol.mdns.MdnsHandler;
import com.drarano.srd1.lib.protocol.mdns.MdnsMonitor;
import com.drarano.srd1.lib.protocol.mdns.MdnsPacket;

import java.util.ArrayList;
import java.util.List;

public class CheckMdns implements IFlow {
	FlowDelegate mDelegate;
	FlowEngine.FlowHandler mFlowHandler;
	List<MdnsPacket> mMdnsList = new ArrayList<MdnsPacket>();
	MdnsMonitor mMdns;
	boolean bGetIP;

	public CheckMdns(FlowDelegate flowDelegate) {
		mDelegate = flowDelegate;

	}

	@Override
	public void doFlow(FlowEngine.FlowHandler flowHandler) {
		mFlowHandler = flowHandler;
		mMdnsList.clear();
		initMdns();
	}
	
	void sendFeedback() {
		FM.setMdnsList(mMdnsList);
		// FM receives the list even during termination; only the message is skipped.
		if(!mDelegate.isTerminateTask())
		{
			mFlowHandler.sendMessage(mFlowHandler.obtainMessage(FlowEngine.Stage.CHECK_MDNS_RSP.ordinal(),mMdnsList));
		}
	}

	void initMdns() {
		// Created on the calling thread, which needs a Looper, and the timeout runs on that
		// thread.
		final Handler MdnsWaitHandler = new Handler();
		bGetIP = false;

		class MdnsTimeoutEvent implements Runnable {
			public void run() {
				// A null mMdns means an error already ended the run, so the timeout does nothing
				// and sendFeedback is not called twice.
				if(mMdns != null)
				{
					android.util.Log.i("tag", "call mdns leave");

					if(mMdns != null)
					{
						mMdns.submitQuit();
						mMdns = null;
					}
					sendFeedback();
				}
			}
		}

		final MdnsTimeoutEvent MdnsFinish = new MdnsTimeoutEvent();

		mMdns = new MdnsMonitor(mDelegate.getContext(), new MdnsHandler() {
			@Override
			public void handleMessage(Message msg) {

				super.handleMessage(msg);
				switch (msg.what) {
				case MDNS_RSP: // response packet
					if (msg.obj instanceof MdnsPacket) {
						handleRsponse((MdnsPacket) msg.obj);
					}
					break;

				case MDNS_ERR: // error
					if (msg.obj instanceof String) {
						handleError((String) msg.obj);
					}
					break;
				case MDNS_READY: // monitor started
					android.util.Log.i("tag", "call mdns start");
					// The query is sent only after the monitor reports it has started (MDNS_READY).
					mMdns.submitQuery("_http._tcp.local");
					break;
				default:
					break;
				}
			}
			private void handleRsponse(MdnsPacket packet) {
				if (packet != null) {
					android.util.Log.i("tag", "call mdns response");
					mMdnsList.add(packet);
				}
			}
			private void handleError(String err) {
				android.util.Log.i("tag", "mdns error(" + err + ")");

				// Cancels the pending timeout so the error path is the only one that sends
				// feedback.
				MdnsWaitHandler.removeCallbacks(MdnsFinish);

				if(mMdns != null)
				{
					mMdns.submitQuit();
					mMdns = null;
				}
				sendFeedback();
			}
		});
		mMdns.start();
		// The ten seconds are counted from start(), not from MDNS_READY.
		MdnsWaitHandler.postDelayed(MdnsFinish, 10000);
	}

	@Override
	public String stageTag() {
		return "CheckMdns";
	}
}
