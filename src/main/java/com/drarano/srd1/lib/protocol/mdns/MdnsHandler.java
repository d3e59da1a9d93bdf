/*
 * Posts monitor events to this handler's thread as Messages, using the four constants as the what
 * codes. handleMessage only defers to the base class, so acting on the messages needs an override.
 */
package com.drarano.srd1.lib.protocol.mdns;

import android.os.Handler;
import android.os.Message;

public class MdnsHandler extends Handler
{
	protected static final int MDNS_RSP  = 1;
	protected static final int MDNS_ERR  = 2;
	protected static final int MDNS_READY  = 3;
	protected static final int MDNS_RSP_SERVICE_NAME  = 4;
	
	MdnsHandler mThis = this;
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
	}

	public void mdnsResponse(MdnsPacket response)
	{
		mThis.sendMessage(Message.obtain(mThis,MDNS_RSP, response));
	}

	public void mdnsError(String error)
	{
		mThis.sendMessage(Message.obtain(mThis,MDNS_ERR, error));	
	}

	public void mdnsReady()
	{
		mThis.sendEmptyMessage(MDNS_READY);	
	}
	
	public void mdnsResponseServiceName(String serviceName)
	{
		// The service-name message is delivered 500 ms after it is posted, unlike the other three,
		// which are queued at once.
		mThis.sendMessageDelayed(Message.obtain(mThis,MDNS_RSP_SERVICE_NAME, serviceName), 500);	
	}
}
