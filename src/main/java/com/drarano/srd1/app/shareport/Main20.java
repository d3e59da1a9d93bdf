/*
 * Main20 is the activity subclass that runs the device connection flow once SharePortService is
 * bound. onServiceAvailable builds the delegate, Flow20Impl and FlowEngine, then starts the flow.
 * The flow reports stages back through IPCHandler as FlowEngine.Stage ordinals. Each stage either
 * shows a warning dialog that drops the screen into favourites mode, or runs drwsLoginSuccess on a
 * worker thread, which lists DRWS roots and posts UI changes back with runOnUiThread.
 * onActivityResult restarts or resumes the flow depending on which page returned and which bundle
 * flags it set. mDelegate, mFlow and mFlow20Handler are assigned only in onServiceAvailable, so
 * the result paths that restart the flow rely on it having run.
 */
package com.drarano.srd1.app.shareport;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.drarano.framework.protocol.openapi.OpenApiHelper;
import com.drarano.framework.protocol.openapi.UserData;
import com.drarano.srd1.app.shareport.ctrl.ErrMsgCtrl;
import com.drarano.srd1.app.shareport.ctrl.ReConnectCtrl;
import com.drarano.srd1.app.shareport.flow.FlowDelegate;
import com.drarano.srd1.app.shareport.flow.FlowEngine;
import com.drarano.srd1.app.shareport.flow.impl.Flow20Impl;
import com.drarano.srd1.app.shareport.page.DevicePage2;
import com.drarano.srd1.app.shareport.page.FlowPage;
import com.drarano.srd1.app.shareport.service.SharePortService;
import com.drarano.srd1.lib.misc.CommonFun;
import com.drarano.srd1.lib.protocol.drws.DrwsProtocol;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFilePath;
import com.drarano.srd1.lib.protocol.drws.data.DrwsRootInfo;
import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;
import com.drarano.srd1.lib.protocol.mdns.MdnsPacket;

import java.io.File;
import java.util.List;

public class Main20 extends Main
{
	/**
	 * Besides driving FlowEngine, this supplies messages that start the engine at a chosen stage,
	 * and it is switched to local mode for mDNS logins.
	 */
	Flow20Impl mFlow20Handler;
	MyDelegate mDelegate;
	/**
	 * Receives stage ordinals from Flow20Impl; the tunnel-login result path in onActivityResult
	 * also posts to it directly, so both reach the same stage handling.
	 */
	Handler mIPCHandler;

	/**
	 * Request code that separates the device list result from id_SettigPage and id_flowPage in
	 * onActivityResult.
	 */
	int id_DevicePage2 = 10;
	/**
	 * Only the most recently shown dialog is kept, since showAlertDlg overwrites it, so
	 * closeAlertDlg can dismiss only the latest one.
	 */
	AlertDialog mDlgWM;
	
	FlowEngine mFlow;

	FlowEngine mFlowWP; //wishport flow engine	
	MyDelegate mDelegateWP;
	
	/**
	 * Set when the foreground DA fetch fails or the device page returns readyWishportBK.
	 * drwsLoginSuccess consumes it once, and only when the link is in MODE_RELAY.
	 */
	boolean mTryWishportBK = false;
	/**
	 * Set from the Boolean payload of SHOW_WM_NOT_VERIFY; when true, the not-verified dialog keeps
	 * the progress bar visible and skips the favourites-only fallback after a button press.
	 */
	boolean mShowLoading = false;//show loading when show the warning window

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected boolean isCamAlive()
	{
		return mIsCameraAlive;
	}
	
	protected void initGF()
	{
		super.initGF();
	}

	protected void onServiceAvailable(SharePortService o)
	{
		super.onServiceAvailable(o);

		// The handler and delegate must exist before Flow20Impl, whose constructor takes both;
		// settings are loaded first so the flow starts with current credentials.
		mIPCHandler = new IPCHandler();
		mDelegate = new MyDelegate();
		SettingInfo ssiItem = getSettingInfo();
		mDelegate.setCtx(mThis.getApplicationContext());
		mDelegate.setSettingInfo(ssiItem);
		mFlow20Handler = new Flow20Impl(mDelegate, mIPCHandler, o);
		mFlow = new FlowEngine(mFlow20Handler);

		// Link state and the first-install flag are set before doFlow so the flow starts from
		// favourites mode; a FlowException is only printed and leaves the UI as it is.
		FM.setLinkState(FM.MODE_FAVOR);
		checkFirstInstall();
		
		try
		{
			mFlow.doFlow();
		} catch (FlowEngine.FlowException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void initFlow()
	{
		initSP();

		mBtnLogout.setText(this.getResources().getString(R.string.devlist));
		mBtnLogout.setVisibility(View.VISIBLE);
		mBtnSetting.setVisibility(View.VISIBLE);
	}

	/**
	 * Treats the app as freshly installed when either preference file lacks an ENCRYPT value
	 * (default ""). For example, SETTINGS has "1" but LOGIN_INFO has none, so the result is true.
	 */
	void checkFirstInstall()
	{
		SharedPreferences sps = this.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		String encrypt = sps.getString("ENCRYPT", "");

		SharedPreferences spl = this.getSharedPreferences("LOGIN_INFO", Context.MODE_PRIVATE);
		String mydlinkEncrypt = spl.getString("ENCRYPT", "");

		if(encrypt.equals("") || mydlinkEncrypt.equals("")){
			FM.setIsFirstInstall(true);
		}
		else{
			FM.setIsFirstInstall(false);
		}
	}

	protected void initBtnListener()
	{
		mBtnSetting.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Taps are ignored while loading is visible, so neither the settings page nor the
				// device page can open in the middle of the flow.
				if (mProgLoading.getVisibility() == View.VISIBLE)
				{
					return;
				}

				startActivityForResult(mSettingPage, id_SettigPage);
			}
		});

		mBtnLogout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mProgLoading.getVisibility() == View.VISIBLE)
				{
					return;
				}
				UserData ud = FM.getUserData();
				// An expired account gets the resend-email dialog instead of the device list; when
				// no user data is present, the check is skipped.
				if((ud != null) && ud.getAccountExpired())
				{
					showWM_Expired();
					return;
				}
				// The device page result comes back under id_DevicePage2, where its bundle flags
				// decide the next step.
				doDisconnectedAction();
				FM.setMyDlinkDeviceList(null);
				showDevicePage();
			}
		});
	}

	/**
	 * Reads SETTINGS and LOGIN_INFO, AES-decodes four values only when SETTINGS' ENCRYPT equals
	 * "1", and writes them into the SettingInfo returned by FM.getInstance().getSettingInfo(),
	 * filling that object in place and returning it. A failed decode is printed and leaves the
	 * stored string unchanged.
	 */
	private SettingInfo getSettingInfo()
	{
		SharedPreferences sps = this.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		String encrypt = sps.getString("ENCRYPT", "");
		
		String id = sps.getString("ACCOUNT", "admin");
		// The default "admin" account is used as is and never decoded, even when ENCRYPT is "1".
		if(!id.equals("admin") && (encrypt.equals("1"))){
			try {
				id = CommonFun.AESDecode(id, FM.ENCRYPTION_KEY);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String pwd = sps.getString("PASSWORD", "");
		if(	!pwd.equals("") && (encrypt.equals("1"))){
			try {
				pwd = CommonFun.AESDecode(pwd, FM.ENCRYPTION_KEY);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// BG is "0" (the settings' first entry) for background mode; any other value turns it
		// off, as in Main and the pages. LANG must be an integer
		// string, or Integer.valueOf below throws NumberFormatException.
		String bg = sps.getString("BG", "0");
		String lang = sps.getString("LANG", "0");

		SharedPreferences spl = this.getSharedPreferences("LOGIN_INFO", Context.MODE_PRIVATE);
		String mydlinkAccount = spl.getString("ACCOUNT", "");
		// The LOGIN_INFO account and password are decoded according to the ENCRYPT flag in
		// SETTINGS, not the one in LOGIN_INFO.
		if(!mydlinkAccount.equals("") && (encrypt.equals("1"))){
			try {
				mydlinkAccount = CommonFun.AESDecode(mydlinkAccount, FM.ENCRYPTION_KEY);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String mydlinkPwd = spl.getString("PASSWORD", "");
		if(	!mydlinkPwd.equals("") && (encrypt.equals("1"))){
			try {
				mydlinkPwd = CommonFun.AESDecode(mydlinkPwd, FM.ENCRYPTION_KEY);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		SettingInfo ssi = FM.getInstance().getSettingInfo();
		ssi.setId(id);
		ssi.setPwd(pwd);
		ssi.setMydlinkAccount(mydlinkAccount);
		ssi.setMydlinkPwd(mydlinkPwd);
		
		if (bg.equals("0"))
			ssi.setBackgroundMode(true);
		else
			ssi.setBackgroundMode(false);

		ssi.setLang(Integer.valueOf(lang));
		return ssi;
	}

	/**
	 * FlowDelegate handed to Flow20Impl. It exposes the application context, the current settings
	 * and a terminate flag whose only writer is setbTerminateTask. onActivityResult replaces the
	 * settings before each doFlow restart.
	 */
	class MyDelegate implements FlowDelegate
	{
		/**
		 * Set to the application context in onServiceAvailable, so the delegate does not hold the
		 * activity itself.
		 */
		Context ctx;
		SettingInfo settingInfo;
		boolean terminateTask = false;	
		
		@Override
		public boolean isTerminateTask()
		{
			return terminateTask;
		}

		@Override
		public Context getContext()
		{
			return ctx;
		}

		@Override
		public SettingInfo getSettingInfo()
		{
			return settingInfo;
		}

		public void setbTerminateTask(boolean taskflag)
		{
			terminateTask = taskflag;
			return;
		}		
		public void setCtx(Context ctx)
		{
			this.ctx = ctx;
		}

		public void setSettingInfo(SettingInfo si)
		{
			this.settingInfo = si;
		}

	}

	/**
	 * msg.what must be a valid FlowEngine.Stage ordinal, because values()[what] throws
	 * ArrayIndexOutOfBoundsException otherwise. Stages with no case here fall through to
	 * super.handleMessage without action.
	 */
	class IPCHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			FlowEngine.Stage stage = FlowEngine.Stage.values()[msg.what];
			switch (stage)
			{
			// drwsLoginSuccess does blocking work such as listRoot, so it runs on a new thread and
			// posts its own UI changes back.
			case CHECK_DRWS_LOGIN_OK:
				// for DRWS login ok
				new Thread(new Runnable()
		        {
		            public void run()
		            {
		            	drwsLoginSuccess();		   
		            }
		        }).start();
				
				break;

			case SHOW_WM_A:
				showWM_A();
				break;

			case SHOW_WM_BCD:
				showWM_BCD();
				break;

			case SHOW_WM_NO_CONNECTION:
				showWM_NoConnection();
				break;

			// The payload must be a Long; any other object is dropped silently and no dialog
			// appears.
			case SHOW_WM_ERROR_CODE:
				if(msg.obj instanceof Long)
				{
					Long codeLong	= (Long)msg.obj;
					showWM_ErrorCode(codeLong);
				}
				break;
				
			case SHOW_WM_FAVOR_ONLY:
				showWM_FavorOnly();
				break;

			case SHOW_WM_OFFLINE:
				showWM_Offline();
				break;

			case SHOW_WM_SEND_ERROR_CODE:
				if(msg.obj instanceof String)
				{
					String strArgs	= (String)msg.obj;
					showWM_TunnelError(strArgs);
				}
				break;
				
			case SHOW_DEVICE_PAGE:
				showDevicePage();
				break;
			// Logs in directly to the ip and port from the kept change-port info on a worker
			// thread; when the service is not bound, nothing happens.
			case FOREGROUND_GET_DA_SUCCESS:
				new Thread(new Runnable()
				{
				    public void run()
				    {
						if(sharePortService != null)
						{
							SettingInfo ssi = FM.getKeepChangePortInfo();
							sharePortService.driectDrwsLogin(ssi.getIp(), ssi.getPort());
						}
				    }
				}).start();
				
				break;
				
			// The failure still loads roots through drwsLoginSuccess, but the flag makes a relay
			// link retry the wishport connection in the background afterwards.
			case FOREGROUND_GET_DA_FAIL:	
				mTryWishportBK = true;
				new Thread(new Runnable()
		        {
		            public void run()
		            {
		            	drwsLoginSuccess();
		            }
		        }).start();
				break;
			case SHOW_WM_EXPIRED:
				showWM_Expired();
				break;
			// Without a Boolean payload, mShowLoading keeps its previous value.
			case SHOW_WM_NOT_VERIFY:
				if(msg.obj instanceof Boolean)
				{
					mShowLoading	= (Boolean)msg.obj;
				}
				
				showWM_NotVerify();
				break;
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * Called off the UI thread. It shows loading, checks the camera, then lists DRWS roots. A null
	 * list means failure and switches to favourites mode with the 9002 error. Any non-null list,
	 * including an empty one, counts as success: the roots are stored, categories are unlocked and
	 * RefreshUI(1L) runs.
	 */
	private void drwsLoginSuccess()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showMainPageLoading(true);
			}
		});

		checkCamAlive();

		// finally, check the Drws.
		List<DrwsRootInfo> ordInfos = FM.getDrws().listRoot();
		if (ordInfos == null)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					setFavorParam();
					try {
						// If ErrMsgCtrl throws, a long Toast with the err9002 text is shown
						// instead, so the failure is still visible.
						ErrMsgCtrl.getInstance(mThis).outputMsg(mThis, 9002, getResources().getString(R.string.error), "", true, true, null);					 
					} catch (Exception ex) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.err9002), Toast.LENGTH_LONG).show();
					}
				}
			});
			
			return;
		}

		FM.getInstance().setRootInfos(ordInfos);
		Log.i("FlowEngine", "drwsLoginSuccess");
		for (DrwsRootInfo cur : ordInfos)
		{
			Log.i("tag", "volid=" + cur.getVolid() + " volname=" + cur.getVolname());
		}

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mCategoryLock = false;
				RefreshUI(1L);
				
				// The flag is cleared before the message is sent, so each successful login
				// triggers at most one background wishport attempt.
				if( (FM.getLinkState() == FM.MODE_RELAY) && mTryWishportBK)
				{
					mTryWishportBK = false;
					handler.sendMessage(handler.obtainMessage(Command.TRY_WISHPORT_BACKGROUND.ordinal(), null));
				}
			}
		});

	}
	
	/**
	 * Touches views, which is why drwsLoginSuccess runs it inside runOnUiThread. Gallery item 4
	 * plus the category lock keeps the user on that item while in MODE_FAVOR.
	 */
	void setFavorParam()
	{
		mCategoryLock = true;
		showMainPageLoading(false);
		mGallery.setSelection(4);
		FM.setLinkState(FM.MODE_FAVOR);
	}

	private void showDevicePage()
	{
		// Progress is hidden first so it is not left showing behind the device page.
		mProgLoading.setVisibility(View.INVISIBLE);
		startActivityForResult(new Intent(this, DevicePage2.class), id_DevicePage2);
	}

	/**
	 * Inflates the given layout as the dialog's custom view and returns it so the caller can find
	 * and wire its buttons. The dialog is stored in mDlgWM for closeAlertDlg.
	 */
	private View showAlertDlg(String title, String msg, int resAlertDlgLayout, boolean drawWarningIcon)
	{
		final View v = LayoutInflater.from(this).inflate(resAlertDlgLayout, null);

		AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setTitle(title);

		if (drawWarningIcon)
		{
			builder.setIcon(R.drawable.warning_icon48);
		}

		if (msg != "")
		{
			builder.setMessage(msg);
		}

		builder.setView(v);
		mDlgWM = builder.create();
		mDlgWM.show();
		return v;
	}

	void closeAlertDlg()
	{
		if (mDlgWM != null)
		{

			if (mDlgWM.isShowing())
			{
				mDlgWM.dismiss();
			}
		}
	}

	/**
	 * Shows a two-button dialog on the UI thread, built from the edit_dlg layout with its text
	 * field hidden. What each button does is chosen from the resource IDs passed in. For example,
	 * showWM_A passes setup/cancel: OK opens settings, and cancel closes the dialog and shows the
	 * OnlyPlayLocal warning.
	 */
	void WM_Show_OKNG(final int nMsgTitleID, final int nMsgContentID, final int nMsgOKID, final int nMsgNGID)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				initSP();
				mProgLoading.setVisibility(View.INVISIBLE);

				// Only the not-verified dialog can keep progress visible, and only while
				// mShowLoading is true.
				if(nMsgTitleID == R.string.sign_in_email_not_verified_title && mShowLoading)
				{
					mProgLoading.setVisibility(View.VISIBLE);
				}

				String sTitle = getResources().getString(nMsgTitleID);
				String sContent = getResources().getString(nMsgContentID);
				String sOK = getResources().getString(nMsgOKID);
				String sNG = getResources().getString(nMsgNGID);

				View less = showAlertDlg(sTitle, sContent, R.layout.edit_dlg, true);
				EditText filterList = (EditText) less.findViewById(R.id.editName);
				filterList.setVisibility(View.GONE);

				Button okBtn = (Button) less.findViewById(R.id.btnOK);
				Button noBtn = (Button) less.findViewById(R.id.btnCancel);
				okBtn.setText(sOK);
				noBtn.setText(sNG);

				okBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The first chain picks the main action; the second chain then adds the
						// favourites fallback. For example, in the not-verified case with
						// mShowLoading false, OK closes the dialog and then showWM_FavorOnly runs.
						if (nMsgOKID == R.string.setup)
						{
							closeAlertDlg();
							startActivityForResult(mSettingPage, id_SettigPage);
						}
						else if (nMsgOKID == R.string.ok && nMsgContentID == R.string.ExitApp)
						{
							if (mMusicService != null)
							{
								mMusicService.stopPlay();
							}
							mThis.finish();
						}
						else if (nMsgTitleID == R.string.sign_in_email_verify_expired_title || nMsgTitleID == R.string.sign_in_email_not_verified_title)
						{
							closeAlertDlg();
						}

						if(nMsgTitleID == R.string.sign_in_email_verify_expired_title)
						{
							showWM_FavorOnly();
						}
						else if(nMsgTitleID == R.string.sign_in_email_not_verified_title && !mShowLoading)
						{
							showWM_FavorOnly();
						}
					}
				});

				noBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// For the two email dialogs, cancel is the resend button: it resends the
						// verification email with the user's API site and token, then closes. Any
						// other dialog falls to the OnlyPlayLocal warning.
						if (nMsgNGID == R.string.cancel && nMsgContentID == R.string.ExitApp)
						{
							closeAlertDlg();
						}
						else if(nMsgTitleID == R.string.sign_in_email_verify_expired_title || nMsgTitleID == R.string.sign_in_email_not_verified_title)
						{
							OpenApiHelper oah  = new OpenApiHelper(getApplicationContext(), OpenApiHelper.APP_VER.LITE_RETAIL);
							UserData ud = FM.getUserData();
							oah.reSendEmail(ud.getApiSite(), ud.getUserToken(), 1001);
							closeAlertDlg();
						}
						else
						{
							closeAlertDlg();
							WM_Show_OnlyOK(R.string.warning, R.string.OnlyPlayLocal);
						}

						if(nMsgTitleID == R.string.sign_in_email_verify_expired_title)
						{
							showWM_FavorOnly();
						}
						else if(nMsgTitleID == R.string.sign_in_email_not_verified_title && !mShowLoading)
						{
							showWM_FavorOnly();
						}
					}
				});
			}
		});
	}

	/**
	 * Single-message dialog shown through ErrMsgCtrl with a click listener that does nothing; it
	 * resets SP and hides progress before showing.
	 */
	void WM_Show_OnlyOK(final int nMsgTitleID, final int nMsgContentID)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				initSP();
				mProgLoading.setVisibility(View.INVISIBLE);

				String sTitle = getResources().getString(nMsgTitleID);
				String sContent = getResources().getString(nMsgContentID);
				ErrMsgCtrl.getInstance(mThis).outputMsg(mThis, 0, sTitle, sContent, true, true, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			}
		});
	}

	private void showWM_A()
	{		
		setFavorParam();		
		WM_Show_OKNG(R.string.message_a_title, R.string.message_a_content, R.string.setup, R.string.cancel);
	}

	private void showWM_BCD()
	{		
		setFavorParam();		
		WM_Show_OKNG(R.string.error, R.string.AuthAdminFail, R.string.setup, R.string.cancel);
	}

	private void showWM_NoConnection()
	{
		setFavorParam();
		WM_Show_OnlyOK(R.string.warning, R.string.noInternet);
	}

	/**
	 * The error code is narrowed to int for ErrMsgCtrl, while the message text always ends with
	 * the fixed "[9002]" suffix whatever the code is.
	 */
	private void showWM_ErrorCode(Long nErrorCode)
	{
		setFavorParam();
		initSP();
		ErrMsgCtrl.getInstance(mThis).outputMsg(mThis, nErrorCode.intValue(), getResources().getString(R.string.error), getResources().getString(R.string.QueryIpError) + "[9002]", true, true, null);
	}
	
	private void showWM_FavorOnly()
	{
		setFavorParam();
		WM_Show_OnlyOK(R.string.warning, R.string.OnlyPlayLocal);
	}

	private void showWM_Offline()
	{
		setFavorParam();
		WM_Show_OnlyOK(R.string.warning, R.string.offlineDev);
	}

	private void showWM_TunnelError(String strArgs)
	{
		setFavorParam();
		initSP();
		// The tunnel error arguments are appended straight after the OnlyPlayLocal text.
		ErrMsgCtrl.getInstance(mThis).outputMsg(mThis, 0, getResources().getString(R.string.error), getResources().getString(R.string.OnlyPlayLocal) + strArgs, true, true, null);
	}

	private void showWM_Exit()
	{
		// OK on this dialog stops music playback and finishes the activity; cancel only closes the
		// dialog.
		WM_Show_OKNG(R.string.warning, R.string.ExitApp, R.string.ok, R.string.cancel);
	}

	private void showWM_Expired()
	{
		WM_Show_OKNG(R.string.sign_in_email_verify_expired_title, R.string.sign_in_email_verify_expired_content, R.string.ok, R.string.resend_email);
	}

	private void showWM_NotVerify()
	{
		WM_Show_OKNG(R.string.sign_in_email_not_verified_title, R.string.sign_in_email_not_verified_content, R.string.ok, R.string.resend_email);
	}

	/**
	 * Deletes the top-level entries of the picture folder on a background thread. It returns early
	 * when the path is null, missing or not a directory, or when listFiles returns null.
	 * File.delete fails on non-empty subdirectories, so those remain and are logged as failed.
	 */
	void delPicFolderFile()
	{
	   new Thread(new Runnable()
        {
            public void run()
            {
        		String picFolder	= FM.getPicDir();
        		if (picFolder == null) {
        			return;
        		}
        		
        		File filePicFolder	= new File(picFolder);
        		if (filePicFolder.exists() == false || filePicFolder.isDirectory() == false) {
        			return;
        		}
        		
        		File[] names	= filePicFolder.listFiles();
        		
        		if(names == null)
        		{
        			return;
        		}
        		
        		for(File curFile:names)
                {
                    String fileName = curFile.getName();
                    boolean bSuccess = curFile.delete();
    				if(!bSuccess)
                    {
    					Log.i("tag", "delete " + fileName + " fail");
    				}
    				else
    				{
    					Log.i("tag", "delete " + fileName + " success");}
    				}
    			}
        }).start();

	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	
		// re-register the tunnel listener on the service
		if (sharePortService != null)
		{
			  // Runs before any request code is checked, so every returning page restores the
			  // listener and clears the picture folder.
			  sharePortService.setTunnelListener(this);
		}

		delPicFolderFile();
		
		// Reset on every result, so it is true only right after the settings page returns.
		backFromSetting = false;
		if (requestCode == id_SettigPage)   // setting
		{
                       backFromSetting = true;
                       initResStringLang();

			initRes();

			Bundle bundle = data.getExtras();
			// Bundle.getInt returns 0 for a missing key, so the flow restarts only when the page
			// set retry to 1. OK restarts from the beginning with fresh settings after stopping
			// music; cancel hides progress and dims the settings button to alpha 100.
			int retry = bundle.getInt("retry");
			if (retry == 1)
			{
				if (resultCode == RESULT_OK)
				{
					showMainPageLoading(true);
					mGallery.setSelection(0);
					try
					{
						if (mMusicService != null)
						{
							mMusicService.stopPlay();
						}
						
						mDelegate.setSettingInfo(FM.getInstance().getSettingInfo());
						mFlow.doFlow();
					} catch (FlowEngine.FlowException e)
					{
						e.printStackTrace();
					}
				} else if (resultCode == RESULT_CANCELED)
				{
					mProgLoading.setVisibility(View.INVISIBLE);
					mBtnSetting.getDrawable().mutate().setAlpha(100);
				}
			}

		} else if (requestCode == id_DevicePage2)   // device list
		{
			// With no result data, the whole flow restarts from the beginning with the current
			// settings.
			if(null == data)
            {
                showMainPageLoading(true);
                mGallery.setSelection(0);
                try
                {
                        mDelegate.setSettingInfo(FM.getInstance().getSettingInfo());
                        mFlow.doFlow();
                } catch (FlowEngine.FlowException e)
                {
                        e.printStackTrace();
                }
            }
			else
			{
                Bundle bundle = data.getExtras();
                if(null != bundle)
                {
				// Flags are tested in this order and the first one equal to 1 wins; a missing key
				// reads as 0.
				if(bundle.getInt("mdns_login") == 1)
				{
					FM.setLinkState(FM.MODE_FAVOR);
					showMainPageLoading(true);
					mGallery.setSelection(0);
					try
					{
						mDelegate.setSettingInfo(FM.getInstance().getSettingInfo());
						// Local mode is set before the engine is resumed mid-way: at
						// CHECK_MDNS_RSP with the list when mDNS results exist, otherwise at
						// CHECK_CONFIG_ADMIN_ONLY_RSP.
						mFlow20Handler.setLocalMode(true);
						List<MdnsPacket> mdnsList = FM.getMdnsList();
                                    
                        if(null != mdnsList && mdnsList.size() != 0)
                        {
								mFlow.doFlowFromMsg(mFlow20Handler.obtainMessage(FlowEngine.Stage.CHECK_MDNS_RSP.ordinal(), mdnsList));
						}
						else
						{
								mFlow.doFlowFromMsg(mFlow20Handler.obtainMessage(FlowEngine.Stage.CHECK_CONFIG_ADMIN_ONLY_RSP.ordinal()));
						}
						FM.setCombineDevice(null);
					} 
					catch (FlowEngine.FlowException e)
					{
						e.printStackTrace();
					}								
				}
				else if(bundle.getInt("direct_access_success") == 1)
				{
					mGallery.setSelection(0);
					showMainPageLoading(false);
                                          
					// Direct access uses the kept change-port credentials. The port info is
					// cleared only after drwsLoginSuccess returns on the worker thread, because
					// that thread is the last to use it.
					DrwsProtocol drws = FM.getDrws();
					SettingInfo ssi = FM.getKeepChangePortInfo();
					drws.setLoginData(ssi.getId(), ssi.getPwd(), ssi.getIp(),  String.valueOf(ssi.getPort()));
							    
					FM.setLinkState(FM.MODE_DIRECT);
						    
					runOnUiThread(new Runnable()
					{
						@Override
						public void run() {
							mImgRadioColor.setImageDrawable(getResources().getDrawable(R.drawable.radio_green));
						}
					});
						    
					new Thread(new Runnable()
					{
						public void run(){
							drwsLoginSuccess();
							FM.setKeepChangePortInfo(null);
						}
					}).start();						    
				}
				else if(bundle.getInt("tunnel_login_success") == 1)
				{	
					mGallery.setSelection(0);
					// Reconnect is disabled and the success is routed through IPCHandler, so a
					// tunnel login takes the same worker-thread path as a flow-reported one.
					FM.setDoNotReConnect(true);
					mIPCHandler.sendEmptyMessage(FlowEngine.Stage.CHECK_DRWS_LOGIN_OK.ordinal());
				}
				else if((bundle.getInt("nolink") == 1) || (bundle.getInt("tunnel_login_fail") == 1)) 
				{
					// Same favourites state as setFavorParam, plus restoring the device list label
					// on the logout button.
					mCategoryLock = true;
					showMainPageLoading(false);
					mGallery.setSelection(4);
					FM.setLinkState(FM.MODE_FAVOR);
					mBtnLogout.setText(this.getResources().getString(R.string.devlist));
				}
				else if(bundle.getInt("exit") == 1)
				{
					 mThis.finish();
				}
				else if(bundle.getInt("readyWishportBK") == 1)
				{
					// Mirrors FOREGROUND_GET_DA_FAIL: load roots, then retry the wishport
					// connection in the background if the link is in relay mode.
					mTryWishportBK = true;
				    new Thread(new Runnable()
				    {
				        public void run()
				        {
				        	drwsLoginSuccess();
				        }
				    }).start();		
				}
			}
		}
		} 
		else if (requestCode == id_flowPage)
		{			
    			// Checks camera state off the UI thread after returning from a flow page (id_flowPage).
    			Thread t = new Thread(new Runnable()
    			{
                    public void run() 
                    {    
                    	checkCamAlive();
                    }
				});
    			t.start();

			if(data != null)
			{
				Bundle bundle = data.getExtras();
				if(bundle != null)
				{
					// nolink acts only on RESULT_OK. The norespone/homepage branch accepts OK or
					// CANCELED, also marks the tunnel error and makes both buttons visible again.
					if(bundle.getInt("nolink") == 1)
					{
						if (resultCode == RESULT_OK)
						{
							mCategoryLock = true;
							showMainPageLoading(false);
							mGallery.setSelection(4);
							FM.setLinkState(FM.MODE_FAVOR);
							mBtnLogout.setText(this.getResources().getString(R.string.devlist));
						}
					}
					else if((bundle.getInt("norespone") == 1) || ((bundle.getInt("homepage") == 1) && FM.getIsTunnelErr()))
					{
						if ((resultCode == RESULT_OK) || (resultCode == RESULT_CANCELED))
						{
							mCategoryLock = true;
							showMainPageLoading(false);
							mGallery.setSelection(4);
							FM.setLinkState(FM.MODE_FAVOR);
							FM.setIsTunnelErr(true);
							mBtnLogout.setVisibility(View.VISIBLE);
							mBtnSetting.setVisibility(View.VISIBLE);
							mBtnLogout.setText(this.getResources().getString(R.string.devlist));						
						}
					}
				}
			}

			// A port change that is still pending is attempted on a worker thread each time a flow
			// page returns.
			if(FM.getKeepChangePortInfo() != null)
			{
	    		Thread changePortThread = new Thread(new Runnable()
				{
					@Override
					public void run() 
					{
						doChangeWishPort();
					}
				});
	    		changePortThread.start();
			}
		} 
				
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is always consumed: it is ignored while loading and otherwise opens the exit
		// confirmation.
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			if (mProgLoading.getVisibility() == View.VISIBLE)
			{
				return true;
			}

			showWM_Exit();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStandbyChangePort()
	{
		doChangeWishPort();
	}
	
	/**
	 * Changes the connection only when nothing is transferring or playing. For example, one queued
	 * download logs and returns, with no retry here. It then needs an idle DRWS, MODE_RELAY and
	 * kept port info, and runs drwsLoginSuccess on the calling thread.
	 */
	void doChangeWishPort()
	{
		List<FlowPage.DownloadItem>	ddArray	= FM.getDownloadArr();
		List<DrwsFilePath>	dfArray	= FM.getFileUpload();
		
		int nDownloadCount	= (ddArray == null) ? 0 : ddArray.size();
		int nUploadCount	= (dfArray == null) ? 0 : dfArray.size();
		if (nDownloadCount > 0 || nUploadCount > 0 || ReConnectCtrl.getInstance(this.getApplicationContext()).isMusicBackround())
		{
			Log.i("tag", "doChangeWishPort:check upload / download / play music fail");
			return;	
		}	
		
		if((mDrws.isDrwsIlde() == true) && (FM.getLinkState() == FM.MODE_RELAY) && (FM.getKeepChangePortInfo() != null))
	    {
	     DrwsProtocol drws = FM.getDrws();
	     SettingInfo ssi = FM.getKeepChangePortInfo();
	     drws.setLoginData(ssi.getId(), ssi.getPwd(), ssi.getIp(),  String.valueOf(ssi.getPort()));
	    
	     // The link switches to MODE_DIRECT before roots are reloaded, so drwsLoginSuccess skips
	     // the relay-only background retry.
	     FM.setLinkState(FM.MODE_DIRECT);
	    
	     runOnUiThread(new Runnable()
	     {
	      @Override
	      public void run() {
	       mImgRadioColor.setImageDrawable(getResources().getDrawable(R.drawable.radio_green));
	      }
	     });
	    
	     drwsLoginSuccess();
	     FM.setKeepChangePortInfo(null);
	    }
		else
		{
			Log.i("tag", "doChangeWishPort:check Drws idle / LinkState / KeepWishPort Info fail");
		}
	}
}
