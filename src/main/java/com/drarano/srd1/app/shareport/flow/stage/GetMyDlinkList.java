/*
 * Logs in to an open API with the account and password held in a SettingInfo, then fetches the
 * account's device list and details on a background thread, and reports the result to the flow
 * engine. The flow runs in three steps: token request (response id 1019), device list (1007), then
 * device info (1008). Each step sends the next request from inside onOpenApiRcv. The device lists
 * are stored in FM, and the outcome goes through ListHandler, which forwards GET_MYDLINK_LIST_RSP
 * with the list or GET_NO_MYDLINK_LIST_RSP to the engine's handler. setFlowDelegate must be called
 * before doFlow, and the instance must come from the SettingInfo constructor.
 */
package com.drarano.srd1.app.shareport.flow.stage;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.drarano.framework.protocol.openapi.IEventOpenApi;
import com.drarano.framework.protocol.openapi.OpenApiHelper;
import com.drarano.framework.protocol.openapi.OpenApiUtils;
import com.drarano.framework.protocol.openapi.UserData;
import com.drarano.framework.protocol.openapi.data.DevInfoParam;
import com.drarano.framework.protocol.openapi.data.DeviceInfo;
import com.drarano.framework.protocol.openapi.data.DeviceListInfo;
import com.drarano.mydlink.entity.Device;
import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.ctrl.MyDlinkDevice;
import com.drarano.srd1.app.shareport.flow.FlowDelegate;
import com.drarano.srd1.app.shareport.flow.FlowEngine;
import com.drarano.srd1.app.shareport.flow.IFlow;
import com.drarano.srd1.crossover.filterctl.FilterCtrl;
import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetMyDlinkList implements IFlow {

	FlowEngine.FlowHandler flowHandler;
	final int MYDLINK_LIST_TIMEOUT = 10 * 1000;
	
	private Context mCtx;
	private OpenApiHelper mOpenApi = null;
	private FlowDelegate mFlowDelegate;
	/**
	 * Handle of the one request still awaited; a response is handled only if its handle equals
	 * this, and it is cleared on a match, so a repeated response for the same handle is dropped.
	 */
	private AsyncTask<?, ?, ?> mTaskSend = null;
	private String mAccount, mPwd;
	private UserData mUserData = null;
	/**
	 * Kept from the 1007 step so the 1008 step can pair each device's info with its list entry.
	 */
	private ArrayList<DeviceListInfo> mDeviceListInfos = null;
	private ArrayList<DeviceInfo> mDeviceInfos = null;

	private SettingInfo mInfo;

	/**
	 * Leaves mInfo and handler null, so doFlow on such an instance throws a NullPointerException.
	 */
	GetMyDlinkList() {
	}

	public GetMyDlinkList(SettingInfo mInfo) {
		this.mInfo = mInfo;
		// Handler's no-argument constructor binds to the constructing thread's Looper, so messages
		// from the worker thread are handled on that thread.
		handler = new ListHandler();
	}
	
    ListHandler handler;
	
	public void setFlowDelegate(FlowDelegate mFlowDelegate)
	{
		this.mFlowDelegate = mFlowDelegate;
	}
		
	class GetDevicesTask implements IEventOpenApi, Runnable {
		
		 String _id ;
		 String _pwd ;
		
		 /**
		  * Counts re-logins after error 414 on the device-list request; only one is allowed.
		  */
		 int nRetry = 0;
		 
		 FilterCtrl _filter;  
		public GetDevicesTask(String id,String pwd)
		{
			this._id = id;
			this._pwd = pwd;
			// Fetched once per task and passed to every FM conversion below.
			_filter = FM.getFilterCtl();
		}
		
		private List<MyDlinkDevice> getMyDlinkDevice(String id){
			return FM.getInstance().getMyDlinkDevList(id, _filter);
		}	
		
		private List<Device> getDevice(String id){
			return FM.getInstance().getDevList(id, _filter);
		}
		
		private List<MyDlinkDevice> getMyDlinkDevice(ArrayList<DeviceInfo> infos,ArrayList<DeviceListInfo> listInfos){
			return FM.getInstance().getMyDlinkDevListByOpenapi(infos,listInfos, _filter);
		}	
		
		private List<Device> getDevice(ArrayList<DeviceInfo> infos,ArrayList<DeviceListInfo> listInfos){
			return FM.getInstance().getDevListByOpenapi(infos,listInfos, _filter);
		}
		/**
		 * Clears the stored user data and access-list lock before asking for a new token; the
		 * request handle goes to mTaskSend so the 1019 response can be matched.
		 */
		private void doLoginAccount() {
			FM.setUserData(null);
			FM.setAccessListLock(false);
			mTaskSend = mOpenApi.getUserTokenByUserPass(
					"openapi.cloud.example", _id, _pwd, 1019);
		}
		
		@Override
		public void run() {
			try {
				// The context comes from the delegate here, so a missing delegate throws, which is
				// caught and reported as no device list.
				mCtx = mFlowDelegate.getContext();
				if (mOpenApi == null) {
					mOpenApi = new OpenApiHelper(mCtx, OpenApiHelper.APP_VER.LITE_RETAIL);
				}
				// Registers this task so every open API response arrives in onOpenApiRcv.
				mOpenApi.regListener(this);
				doLoginAccount();
			} catch (Exception e) {
				handler.sendMessage(handler.obtainMessage(Command.RCV_NO_DEVICE_LIST.ordinal()));
				e.printStackTrace();
			}
		}

		@Override
		public void onOpenApiRcv(int eventID, Object object) {
			try {
				// Any payload that is not a CmdRsp throws ClassCastException, caught below and
				// reported as no device list.
				OpenApiUtils.CmdRsp Rsp = (OpenApiUtils.CmdRsp) object;

				if(Rsp.getRspId() == 1019) // GET_TOKEN_BY_PASS
				{
					if (mTaskSend != null) {
						if (mTaskSend.equals(Rsp.getHandle())) {
							mTaskSend = null;
							if(Rsp.getErrCode() == 200){
								// The token response is completed with the account and password
								// read in doFlow, which equal _id and _pwd.
								mUserData = (UserData) Rsp.getDataObj();
								mUserData.setEmail(mAccount);
								mUserData.setUserID(mAccount);
								mUserData.setUserPW(mPwd);
								FM.setUserData(mUserData);
								mTaskSend = mOpenApi.getDeviceList(1007);
							}else {
								handler.sendMessage(handler.obtainMessage(Command.RCV_NO_DEVICE_LIST.ordinal()));
							}
						}
					}
				} else if (Rsp.getRspId() == 1007) {
					if (mTaskSend != null) {
						if (mTaskSend.equals(Rsp.getHandle())) {
							mTaskSend = null;
							if(Rsp.getErrCode() == 200){
								mDeviceListInfos = ((ArrayList)Rsp.getDataObj());
								if(mDeviceListInfos!=null && mDeviceListInfos.size() > 0){
									// One DevInfoParam per listed device, e.g. three listed
									// devices give one 1008 request carrying three parameters.
									List<DevInfoParam> temp = new ArrayList<DevInfoParam>();
									for(DeviceListInfo l:mDeviceListInfos){
										DevInfoParam p = new DevInfoParam();
										p.setMac(l.getMac());
										p.setDevModel(l.getDevice_model());
										p.setMydlinkId(l.getMydlink_id());
										temp.add(p);
									}
									mTaskSend = mOpenApi.getDeviceInfo(temp, 1008);								
								}else{
									handler.sendMessage(handler.obtainMessage(Command.RCV_NO_DEVICE_LIST.ordinal()));
								}	
							}else if(Rsp.getErrCode() == 414){
								// log in again once before giving up
								if(nRetry < 1){
									// Restarts the chain at 1019; a second 414 after this reports
									// no device list and resets the counter.
									doLoginAccount();
									nRetry++;
								}else{
									handler.sendMessage(handler.obtainMessage(Command.RCV_NO_DEVICE_LIST.ordinal()));
									nRetry = 0;
								}
							}else{
								handler.sendMessage(handler.obtainMessage(Command.RCV_NO_DEVICE_LIST.ordinal()));
							}
						}
					}
				} else if (Rsp.getRspId() == 1008) {
					if (mTaskSend != null) {
						if (mTaskSend.equals(Rsp.getHandle())){												
							mTaskSend = null;
							if(Rsp.getErrCode() == 200){
								mDeviceInfos =  ((ArrayList)Rsp.getDataObj());
								// A null or empty info list is reported as "no device list".
								if(mDeviceInfos == null || mDeviceInfos.size() == 0){
									handler.sendMessage(handler.obtainMessage(Command.RCV_NO_DEVICE_LIST.ordinal()));
								}else{
									// Waits one second on the callback thread before building the
									// device lists.
									Thread.sleep(1000);
									List<MyDlinkDevice> myDlinkList = getMyDlinkDevice(mDeviceInfos, mDeviceListInfos);
									List<Device> devList = getDevice(mDeviceInfos, mDeviceListInfos);
									// Both lists are stored in FM before the outcome is known,
									// even when null or empty.
									FM.setMyDlinkDeviceList(myDlinkList);
									FM.setDeviceList(devList);
									// Only the MyDlinkDevice list decides the outcome; devList
									// does not.
									if (myDlinkList != null && myDlinkList.size() >= 1) {
										handler.sendMessage(handler.obtainMessage(Command.RCV_DEVICE_LIST.ordinal(), myDlinkList));										
									} else {
										handler.sendMessage(handler.obtainMessage(Command.RCV_NO_DEVICE_LIST.ordinal()));										
									}
								}
								
							}else{
								handler.sendMessage(handler.obtainMessage(Command.RCV_NO_DEVICE_LIST.ordinal()));										
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				handler.sendMessage(handler.obtainMessage(Command.RCV_NO_DEVICE_LIST.ordinal()));
			}
		}		
	}
	
	class ListHandler extends Handler
	{
		List<MyDlinkDevice> deviceList;
		Map<Integer,Boolean> onlineMap ;
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.what carries a Command ordinal, so it is decoded by indexing values().
			Command cmd = Command.values()[msg.what];
			switch(cmd){
				case RCV_DEVICE_LIST:						
					deviceList = (List<MyDlinkDevice>)msg.obj;
					showDeviceList();
					break;
				case RCV_NO_DEVICE_LIST:
					showNoDeviceMsg();
					break;
			}
		}
		
		
		void showDeviceList()
		{
			// Passes the list as the message object under the stage's ordinal.
			flowHandler.sendMessage(flowHandler.obtainMessage(FlowEngine.Stage.GET_MYDLINK_LIST_RSP.ordinal(),deviceList));	
		}
		
		void showNoDeviceMsg(){
			flowHandler.sendMessage(flowHandler.obtainMessage(FlowEngine.Stage.GET_NO_MYDLINK_LIST_RSP.ordinal()));	
		}	
	}
	
	
	/**
	 * Ordinals travel as msg.what between the worker and ListHandler, so both must use this enum.
	 */
	enum Command
	{
		RCV_DEVICE_LIST,
		RCV_NO_DEVICE_LIST,
	}
	

	@Override
	public void doFlow(FlowEngine.FlowHandler flowHandler) {
		// Stored before the thread starts so ListHandler can post to the engine.
		this.flowHandler = flowHandler;
		mAccount = mInfo.getMydlinkAccount();
    	mPwd = mInfo.getMydlinkPwd();
		// The network steps run on a new thread, so doFlow returns at once.
		new Thread(new GetDevicesTask(mInfo.getMydlinkAccount(),mInfo.getMydlinkPwd())).start();
	}


	@Override
	public String stageTag() {
		return "GetMyDlinkList";
	}


}
