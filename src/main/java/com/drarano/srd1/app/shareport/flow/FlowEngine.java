/*
 * Drives a step-by-step flow on an Android Handler: FlowEngine forwards start, stop and posted
 * messages to a FlowHandler subclass and rethrows any exception as FlowException. The handler
 * decodes each message's what as a Stage ordinal and handles the two debug stages itself by
 * relaying them to an optional debug Handler. Each step is an IFlow run through runStage, with the
 * handler passed in so the step can post the next message.
 */
package com.drarano.srd1.app.shareport.flow;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.drarano.srd1.app.shareport.flow.debug.DebugPacket;

public class FlowEngine {

	FlowHandler mFlowHandler = null;
	
	public FlowEngine(FlowHandler flowHandler)
	{
		mFlowHandler = flowHandler;
	}
	
	public  FlowHandler getEventHandler()
	{
		return mFlowHandler;
	}
	
	public void setDebugHandler(Handler handler)
	{
		mFlowHandler.setDebugHandler(handler);
	}
	
	/**
	 * do control flow begin with 1st step
	 * @throws FlowException
	 */
	public void doFlow() throws FlowException
	{
		try
		{
			if((mFlowHandler != null))
			{
				mFlowHandler.startFlow();
			}
		}
		catch(Exception e)
		{
			throw new FlowException("FlowController.doFlow fail", e);
		}
	}
	
	public void stopFlow() throws FlowException
	{
		try
		{
			if((mFlowHandler != null))
			{
				mFlowHandler.stopFlow();
			}
		}
		catch(Exception e)
		{
			throw new FlowException("FlowController.doFlow fail", e);
		}
	}
	
	public void doFlowFromMsg(Message intent) throws FlowException
	{
		try
		{
			// The message is queued on the handler, not handled inline; a null handler gives a
			// NullPointerException here, which is caught and rethrown as FlowException.
			mFlowHandler.sendMessage(intent);			
		}
		catch(Exception e)
		{
			throw new FlowException("FlowController.doFlowFromMdns fail", e);
		}	
	}
	
	
	public abstract static class FlowHandler extends Handler
	{
		protected Handler mDebugHandler;
		public abstract void startFlow();
		public abstract void stopFlow();
		abstract public FlowDelegate getDelegate();
		
		public void handleMessage(Message msg)
		{
			// msg.what must be a Stage ordinal; a value outside 0 to values().length-1 throws
			// ArrayIndexOutOfBoundsException before any handling.
			Stage stage = Stage.values()[msg.what];
			switch(stage)
			{
				case SEND_DEBUG_MSG:
				{
					if(msg.obj instanceof DebugPacket)
					{
						sendDebugMsg((DebugPacket)msg.obj);
					}
				}			
				break;
				case SEND_DEBUG_CLEAR:
				{
					clearDebugMsg();
				}			
				break;
			}
			// Every message, debug or not, still reaches the base Handler.handleMessage after the
			// switch.
			super.handleMessage(msg);
		}
		protected void runStage(IFlow flow)
		{
			Log.i("FlowEngine", "Run stage->"+flow.stageTag());
			// The step receives this handler so it can queue further Stage messages back onto it.
			flow.doFlow(this);
		}
		
		protected void setDebugHandler(Handler debugHandler)
		{
			mDebugHandler = debugHandler;
		}
		protected void sendDebugMsg(DebugPacket  packet)
		{
			// Logged even when no debug handler is set, so the text still reaches logcat.
			Log.i("FlowEngine.Debug", packet.description);
			if(mDebugHandler != null)
			{
				mDebugHandler.sendMessage(mDebugHandler.obtainMessage(DebugPacket.Msg.ADD_MSG.ordinal(), packet));
			}
		}
		protected void clearDebugMsg()
		{
			if(mDebugHandler != null)
			{
				mDebugHandler.sendMessage(mDebugHandler.obtainMessage(DebugPacket.Msg.CLEAR_MSG.ordinal()));
			}
		}
	}
	
	/**
	 * Ordinals serve as Message.what codes, so inserting or reordering constants changes which
	 * stage a queued number decodes to; e.g. what 33 is SEND_DEBUG_MSG.
	 */
	public static enum Stage{
		START,
		TIMEOUT,
		CHECK_CONFIG_ADMIN_ONLY_RSP,
		CHECK_CONFIG_ADMIN_MYDLINK_RSP,
		CHECK_NETWORK_MOBILE_RSP,
		CHECK_NETWORK_WIFI_RSP,
		CHECK_NETWORK_NO_CONNECT_RSP,
		CHECK_MDNS_RSP,
		CHECK_DRWS_LOGIN_OK,
		CHECK_DRWS_LOGIN_NG,
		CHECK_DRWS_STATUS_RSP,
		GET_MYDLINK_LIST_RSP,
		GET_NO_MYDLINK_LIST_RSP,
		GET_MYDLINK_AND_MDNS_LIST_RSP,
		SHOW_WM_A,
		SHOW_WM_BCD,	
		SHOW_WM_ERROR_CODE,
		SHOW_WM_NO_CONNECTION,
		SHOW_WM_FAVOR_ONLY,
		SHOW_WM_OFFLINE,
		SHOW_WM_SEND_ERROR_CODE,
		SHOW_WM_EXPIRED,
		SHOW_WM_NOT_VERIFY,
		SHOW_DEVICE_PAGE,
		COUNTRY_CODE_RSP,
		GPS_NOT_ENABLE,
		AWS_RSP,
		CNS_RSP,
		DYN_RSP,
		DIRECT_SRV_RSP,
		TRY_PORT_FOR_TIMEOUT,
		FOREGROUND_GET_DA_SUCCESS,
		FOREGROUND_GET_DA_FAIL,
		SEND_DEBUG_MSG,
		SEND_DEBUG_CLEAR,
		STOP
	}
	
	public static class FlowException extends Exception
	{
		public FlowException()
		{
			super();
		}
		
		public FlowException(String detailMessage)
		{
			super(detailMessage);
		}
		
		public FlowException(Throwable throwable)
		{
			super(throwable);
		}
		
		public FlowException(String detailMessage, Throwable throwable)
		{
			super(detailMessage, throwable);
        }

	    private static final long serialVersionUID = 1691448796605165966L;
	}
}
