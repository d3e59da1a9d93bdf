/*
 * Provides a sign-in screen with two tabs, one for a device on the local network and one for a
 * remote account, and routes the login button to whichever tab is showing. Local login stores the
 * admin password, checks connectivity, finds the device's address and port by mDNS, then starts
 * DrwsProtocol on a worker thread and opens Main on success. Remote login stores the account
 * details, posts them as a form over HTTPS on a worker thread, follows one redirect reply, and
 * opens DevicePage with the parsed device lists. The FM singleton carries settings, the protocol
 * object and device lists to later pages. Most failure paths show a prepared dialog whose OK
 * button switches to favorite-only mode and opens Main.
 */
package com.drarano.srd1.app.shareport.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.util.HttpEngine;
import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.Main;
import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.app.shareport.ctrl.CustomScreen;
import com.drarano.srd1.app.shareport.ctrl.ErrMsgCtrl;
import com.drarano.srd1.app.shareport.ctrl.MyDlinkDevice;
import com.drarano.srd1.lib.misc.CommonFun;
import com.drarano.srd1.lib.protocol.drws.DrwsProtocol;
import com.drarano.srd1.lib.protocol.drws.IDrwsListener;
import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;
import com.drarano.srd1.lib.protocol.mdns.MdnsHandler;
import com.drarano.srd1.lib.protocol.mdns.MdnsMonitor;
import com.drarano.srd1.lib.protocol.mdns.MdnsPacket;
import com.drarano.srd1.lib.protocol.mydlink.SupportDevice;
import com.drarano.srd1.lib.ui.switchbutton.MySwitchBtn;

import java.io.IOException;
import java.net.URI;
import java.util.List;

/**
 * Acts as its own click listener for the tab, login and help buttons and as the change listener
 * for the remember switch, so all input arrives through onClick and OnChanged.
 */
public class MydlinkLoginPageV21 extends Activity implements View.OnClickListener, MySwitchBtn.OnChangedListener	{

	 /**
	  * Parent that both tab layouts are added to; the two stay stacked inside it, and changeView
	  * decides which is visible.
	  */
	 private RelativeLayout mLayoutContent;	
	 private Button mBtnLocalTab;
	 private Button mBtnRemoteTab;
	 private Button mBtnLogin;
	 private ImageButton mHelpBtn;
	 /**
	  * Admin password field of the local tab, prefilled from the SETTINGS preferences by initRes.
	  */
	 private EditText mEditAdminPwd;
	 private View mLocalContentView;
	 private View mRemoteContentView;
	 EditText mAccount;
	 EditText mRemotePwd;
	 MySwitchBtn mBtnSwitch;	
	 /**
	  * Mirrors the remember switch and decides whether doRemoteLogin writes the account and
	  * password to preferences; initRes sets it back to true every time it runs.
	  */
	 boolean mSwitchOn;
	 /**
	  * Password captured by doLocalLogin and copied into SettingInfo once mDNS resolves the
	  * device.
	  */
	 String mLocalPwd;	
	 private boolean mSettingMode;
	 MydlinkLoginPageV21 mThis;
	 /**
	  * One builder variable is reassigned for each dialog, so each dialog comes from a fresh
	  * builder.
	  */
	 private AlertDialog.Builder mBuilder;		
	 private AlertDialog mAlertDlgNoInternet;
	 private AlertDialog mAlertDlgExit;
	 private AlertDialog mAlertDlgAuthFail_5003;
	 private AlertDialog mAlertDlgAuthFail_9001;
	 private AlertDialog mAlertDlgAuthFail_9002;
	 private AlertDialog mAlertDlgMydlinkAuthFail;
     private AlertDialog mAlertDlgWifiSettings;
	 /**
	  * Reset to false by initMdns and set to true when an address is resolved; the timeout and
	  * error paths show the Wi-Fi dialog only while it is still false.
	  */
	 boolean bGetIP;
	 /**
	  * Progress dialog of the local flow, shared by the mDNS callbacks and initDrws; loginMyDlink
	  * uses its own local dialog instead.
	  */
	 ProgressDialog progDlg;
	 MdnsMonitor mdns;		
	 /**
	  * Starts as the generic service type and is overwritten with a device's instance name after a
	  * matching reply, which switches handleRsponse to its address branch; initMdns does not reset
	  * it, so the value carries over to a later local login.
	  */
	 String MdnsServiceName = "_http._tcp.local";
	 private DrwsProtocol mDrws;
	 /**
	  * Which tab is active; read by the login button and by onConfigurationChanged to restore the
	  * tab after rotation.
	  */
	 private boolean mIsLocal;
	 /**
	  * Both lists are filled on loginMyDlink's worker thread and handed to FM on the UI thread.
	  */
	 List<MyDlinkDevice> mMyDlinkDevice;
	 List<Device> mDevice;
	 /**
	  * Guard checked by initDrws so a second call returns while an init thread is still running.
	  */
	 boolean mRunInitDrws;
	 TunnelWorker mTW;
	 Device mDev;
	 /**
	  * True when the landscape layouts are in use; initRes and changeView pick resources by it.
	  */
	 boolean mIsLand;
	 enum TAB_SEL{
		 LOCAL_PAGE,
		 REMOTE_PAGE
	 }
	 
	@Override
	protected void onResume() {		
		super.onResume();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The orientation is read before initRes because initRes inflates the tab layouts
		// according to mIsLand.
		super.onCreate(savedInstanceState);	

		int screenOrientation = getResources().getConfiguration().orientation;
		if (screenOrientation == Configuration.ORIENTATION_PORTRAIT){
			setContentView(R.layout.mydlink_login_page_two_one);
			mIsLand = false;
		}
		else
		{
			setContentView(R.layout.mydlink_login_page_two_one_land);
			mIsLand = true;
		}
		CustomScreen.setScreen(this);
		initRes();
		prepareAlertDlg();
		// Goes through onClick into changeView(REMOTE_PAGE), so the remote tab is the first one
		// shown and mIsLocal starts false.
		mBtnRemoteTab.performClick();
	}
		
	/**
	 * Inflates both tab views, binds listeners, installs a new DrwsProtocol in FM and fills the
	 * fields from stored credentials; onConfigurationChanged calls it again, which rebuilds all of
	 * this for the new layout.
	 */
	private void initRes() 
	{
		mLayoutContent = (RelativeLayout)findViewById(R.id.loginContent);
		if (mIsLand)
		{
			mLocalContentView = setContent(R.layout.local_login_layout_land);
			mRemoteContentView = setContent(R.layout.remote_login_layout_land);
		}
		else
		{
			mLocalContentView = setContent(R.layout.local_login_layout);
			mRemoteContentView = setContent(R.layout.remote_login_layout);
		}
		
		mBtnSwitch = (MySwitchBtn)mRemoteContentView.findViewById(R.id.btnSwitch);
		mBtnSwitch.setOnChangedListener(R.id.btnSwitch, this);
		mAccount = (EditText)mRemoteContentView.findViewById(R.id.editAccount);
		mRemotePwd = (EditText)mRemoteContentView.findViewById(R.id.editPwd);
		mBtnLocalTab = (Button)findViewById(R.id.btnLocalLogin);
		mBtnRemoteTab = (Button)findViewById(R.id.btnRemoteLogin);
		mBtnLogin = (Button)findViewById(R.id.btnLogin);
		mEditAdminPwd = (EditText)mLocalContentView.findViewById(R.id.editAdminPwd);
		mHelpBtn = (ImageButton)findViewById(R.id.btnHelp);	
		
		mHelpBtn.setOnClickListener(this);
		mBtnLogin.setOnClickListener(this);
		mBtnLocalTab.setOnClickListener(this);
		mBtnRemoteTab.setOnClickListener(this);	
					
		// A new protocol object on every run, including each rotation.
		mDrws = new DrwsProtocol();
		FM.getInstance().setDrws(mDrws);		
		
		// Writes FM's current favorite-only flag back through setSettingMode so the field and FM
		// agree.
		setSettingMode(FM.getInstance().isFavoriteOnly());
		
		mThis = this;	
		
		// SETTINGS holds the local credentials; ENCRYPT "1" means the password was stored
		// AES-encoded with FM.ENCRYPTION_KEY, as doLocalLogin writes it; if decoding throws, the
		// stored text is shown unchanged.
		SharedPreferences settings = getSharedPreferences("SETTINGS", 0);
		String needToEncrypt = settings.getString("ENCRYPT", "");	
		String pwd = settings.getString("PASSWORD","");
		if(!pwd.equals("") && needToEncrypt.equals("1")){
			try {
				pwd = CommonFun.AESDecode(pwd, FM.ENCRYPTION_KEY);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mEditAdminPwd.setText(pwd);
		
		// LOGIN_INFO holds the remote credentials under the same ENCRYPT scheme, written by
		// doRemoteLogin.
		SharedPreferences info_settings = getSharedPreferences("LOGIN_INFO", 0);
		String acc_rem = info_settings.getString("ENCRYPT", "");
		// The switch starts on no matter what REMEMBER value was stored.
		mSwitchOn = true;
		mBtnSwitch.setChecked(mSwitchOn);
		
		String account = info_settings.getString("ACCOUNT", "");
		if(!account.equals("") && acc_rem.equals("1"))
		{
			try {
				account = CommonFun.AESDecode(account, FM.ENCRYPTION_KEY);
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		
		String pass = info_settings.getString("PASSWORD","");
		if(!pass.equals("") && acc_rem.equals("1"))
		{
			try {
				pass = CommonFun.AESDecode(pass, FM.ENCRYPTION_KEY);
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		
		mAccount.setText(account);
		mRemotePwd.setText(pass);
		
		if (FM.getInstance().isBackFromDevicePage() == false)
		{
			
			FM.getInstance().setBackFromDevicePage(false);
		}
	}
	
	private void showActivity(Class<?> activity) {
		startActivity(new Intent(mThis,activity));	
	}	
	
	/**
	 * Builds every dialog once so later paths, including worker-thread callbacks, only need to
	 * show them; a dark theme is used on API 11 and up, and none can be cancelled, so only their
	 * buttons close them.
	 */
	@SuppressLint("NewApi")
	private void prepareAlertDlg(){			
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB)
			mBuilder = new AlertDialog.Builder(mThis);
		else {
			mBuilder = new AlertDialog.Builder(mThis, AlertDialog.THEME_HOLO_DARK); 
		}
		// Codes 5003, 9001 and 9002 from initDrws each get their own dialog; OK switches to
		// favorite-only mode and opens Main.
		mBuilder.setIcon(R.drawable.warning_icon48)			
		.setMessage(getResources().getString(R.string.AuthFailed)+"[5003]")
		.setTitle("Error!")
		.setCancelable(false)
		.setPositiveButton("OK", 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {					
					FM.getInstance().setFavoriteOnly(true);		
					showActivity(Main.class);										
				}
			}
		);
		mAlertDlgAuthFail_5003 = mBuilder.create(); 
		
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB)
			mBuilder = new AlertDialog.Builder(mThis);
		else {
			mBuilder = new AlertDialog.Builder(mThis, AlertDialog.THEME_HOLO_DARK); 
		}
		mBuilder.setIcon(R.drawable.warning_icon48)			
		.setMessage(getResources().getString(R.string.AuthFailed)+"[9001]")
		.setTitle("Error!")
		.setCancelable(false)
		.setPositiveButton("OK", 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {					
					FM.getInstance().setFavoriteOnly(true);		
					showActivity(Main.class);										
				}
			}
		);
		mAlertDlgAuthFail_9001 = mBuilder.create(); 
		
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB)
			mBuilder = new AlertDialog.Builder(mThis);
		else {
			mBuilder = new AlertDialog.Builder(mThis, AlertDialog.THEME_HOLO_DARK); 
		}
		mBuilder.setIcon(R.drawable.warning_icon48)			
		.setMessage(getResources().getString(R.string.AuthFailed)+"[9002]")
		.setTitle("Error!")
		.setCancelable(false)
		.setPositiveButton("OK", 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {					
					FM.getInstance().setFavoriteOnly(true);		
					showActivity(Main.class);										
				}
			}
		);
		mAlertDlgAuthFail_9002 = mBuilder.create(); 
		
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB)
			mBuilder = new AlertDialog.Builder(mThis);
		else {
			mBuilder = new AlertDialog.Builder(mThis, AlertDialog.THEME_HOLO_DARK); 
		}
		// Shown by loginMyDlink when the server reply contains the invalid account text.
		mBuilder.setIcon(R.drawable.warning_icon48)
		.setMessage(getResources().getString(R.string.loginMydlinkFail)+"[9006]")
		.setTitle(getResources().getString(R.string.loginfail))
		.setCancelable(false)
		.setPositiveButton("OK", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						FM.getInstance().setFavoriteOnly(true);				
						showActivity(Main.class);				
					}
				}
		);
		mAlertDlgMydlinkAuthFail = mBuilder.create();
		
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB)
			mBuilder = new AlertDialog.Builder(mThis);
		else {
			mBuilder = new AlertDialog.Builder(mThis, AlertDialog.THEME_HOLO_DARK); 
		}
		// Shown when the mDNS search times out or fails before an address is found.
		mBuilder.setIcon(R.drawable.warning_icon48)			
		.setMessage(getResources().getString(R.string.nomydlink)+"[9007]")
		.setTitle("Error!")
		.setCancelable(false)
		.setPositiveButton("OK", 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					FM.getInstance().setFavoriteOnly(true);
					showActivity(Main.class);
				}
			}
		);
		mAlertDlgWifiSettings = mBuilder.create();

		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB)
			mBuilder = new AlertDialog.Builder(mThis);
		else {
			mBuilder = new AlertDialog.Builder(mThis, AlertDialog.THEME_HOLO_DARK);
		}
		// Yes clears the favorite-only, back-from-device and logout flags in FM and finishes this
		// activity; No just closes the dialog.
		mBuilder.setIcon(R.drawable.warning_icon48)
				.setMessage(getResources().getString(R.string.ExitApp))
				.setTitle("Warning")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								FM.getInstance().setFavoriteOnly(false);
								FM.getInstance().setBackFromDevicePage(false);
								FM.getInstance().setLogout(false);
								mThis.finish();
							}
						}
				)
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		mAlertDlgExit = mBuilder.create();

		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB)
			mBuilder = new AlertDialog.Builder(mThis);
		else {
			mBuilder = new AlertDialog.Builder(mThis, AlertDialog.THEME_HOLO_DARK);
		}
		// Shared by the local and remote offline paths; OK also puts FM into favorite link mode
		// before opening Main.
		mBuilder.setIcon(R.drawable.warning_icon48)
				.setMessage(getResources().getString(R.string.noInternet)+"[9010]")
				.setTitle("Warning")
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								FM.getInstance().setFavoriteOnly(true);
								FM.setLinkState(FM.MODE_FAVOR);
								showActivity(Main.class);
							}
						}
				);
		mAlertDlgNoInternet = mBuilder.create();
	}
	
	/**
	 * Keeps the local field and FM's favorite-only flag in step.
	 */
	private void setSettingMode(boolean mode){
		mSettingMode = mode;
		FM.getInstance().setFavoriteOnly(mSettingMode);
	}
	
	@SuppressWarnings("unused")
	private boolean isSettingMode(){
		return mSettingMode;
	}
	
	private View setContent(int layout){
		// The parent is passed so layout params are resolved, but with attachToRoot false, so the
		// view is added explicitly on the next line.
		View view = LayoutInflater.from(getApplicationContext()).inflate(layout, mLayoutContent, false);
		mLayoutContent.addView(view);
		return view;
	}
	
	@Override
	public void onClick(View src) {		
		int id = src.getId();
		// The login button goes to the local or remote flow according to the tab last chosen in
		// changeView.
		switch(id){
		case R.id.btnHelp:
			showActivity(HelpPage.class);
			break;
		case R.id.btnLocalLogin:
			changeView(TAB_SEL.LOCAL_PAGE);
			break;
		case R.id.btnRemoteLogin:
			changeView(TAB_SEL.REMOTE_PAGE);
			break;
		case R.id.btnLogin:
			if(isLocal())
				doLocalLogin();
			else
				doRemoteLogin();
			break;
		}
	}
	
	/**
	 * Shows one tab view and hides the other, picks the tab strip background for the current
	 * orientation, swaps the two tab text colors and records the choice in mIsLocal.
	 */
	private void changeView(TAB_SEL tab)
	{
		LinearLayout ll = (LinearLayout)findViewById(R.id.layout_tab);
		LinearLayout ll_bg = (LinearLayout)findViewById(R.id.layout_tab_bg);
		switch(tab)
		{
			case LOCAL_PAGE:
				mLocalContentView.setVisibility(View.VISIBLE);
				mRemoteContentView.setVisibility(View.GONE);
				if (!mIsLand)
					ll.setBackgroundResource(R.drawable.mydlink_tab_local);
				else
					ll.setBackgroundResource(R.drawable.mydlink_tab_local_land);
				mIsLocal = true;
				mBtnLocalTab.setTextColor(getResources().getColor(R.color.snow));
				mBtnRemoteTab.setTextColor(getResources().getColor(R.color.skyblue));
				break;
			case REMOTE_PAGE:
				mRemoteContentView.setVisibility(View.VISIBLE);
				mLocalContentView.setVisibility(View.GONE);
				if (!mIsLand)
					ll.setBackgroundResource(R.drawable.mydlink_tab_remote);
				else
					ll.setBackgroundResource(R.drawable.mydlink_tab_remote_land);

				mIsLocal = false;
				mBtnRemoteTab.setTextColor(getResources().getColor(R.color.snow));
				mBtnLocalTab.setTextColor(getResources().getColor(R.color.skyblue));
				break;
		}	
	}
	
	private boolean isLocal(){
		return mIsLocal;
	}
	
	/**
	 * Clears favorite-only mode, stores the fixed account "admin" and the typed password
	 * AES-encoded in SETTINGS, puts the password into FM's SettingInfo, hides the keyboard and
	 * starts doLoginProc.
	 */
	private void doLocalLogin(){
		FM.getInstance().setFavoriteOnly(false);
		mLocalPwd = mEditAdminPwd.getText().toString();		

		SharedPreferences settings = getSharedPreferences("SETTINGS", 0);
	    SharedPreferences.Editor editor = settings.edit();	    
	    try {
			editor.putString("ACCOUNT", CommonFun.AESEncode("admin", FM.ENCRYPTION_KEY));
			editor.putString("PASSWORD", CommonFun.AESEncode(mLocalPwd.toString(), FM.ENCRYPTION_KEY));
		} catch (Exception e) {
			e.printStackTrace();
		}
	    editor.putString("ENCRYPT", "1");	    	    
		editor.commit();
		
		FM.getInstance().getSettingInfo().setPwd(mLocalPwd);
		
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditAdminPwd.getApplicationWindowToken(), 0);
		
		doLoginProc();
	}
	
	/**
	 * Two-step lookup: when the monitor reports ready it queries the generic HTTP service type, a
	 * reply with a matching name triggers a query for that instance name, and the reply to that
	 * query carries the address and port. A 15000 ms timeout runs MdnsEnd unless success or an
	 * error cancels it first.
	 */
	void initMdns(){
		final Handler mdnsWaitHandler = new Handler();
		bGetIP = false;
		
		// Acts only while mdns is still non-null, so it does nothing after success or error have
		// already quit the monitor and cleared the field.
		class MdnsEnd implements Runnable{
			@Override
			public void run() {				
				if(mdns != null) {
					Log.i("tag", "call mdns leave");					
					if(mdns != null){
					    mdns.submitQuit();
					    mdns = null;
					}
					
					if(progDlg.isShowing())
						progDlg.dismiss();
					
					if(!bGetIP) {
                        FM.setShowLoginString(true);
                        mAlertDlgWifiSettings.show();
                    }
				}					
			}
		}
		final MdnsEnd mdnsEnd = new MdnsEnd();
		
		mdns = new MdnsMonitor(mThis.getApplicationContext(), new MdnsHandler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// The first query is sent only after MDNS_READY, so nothing is sent before the
				// monitor can receive replies.
				case MDNS_RSP:
					if (msg.obj instanceof MdnsPacket) {
						handleRsponse((MdnsPacket)msg.obj);
					}
					break;
				case MDNS_ERR:
					if (msg.obj instanceof String) {
						handleError((String)msg.obj);
					}
					break;
				case MDNS_READY:
					mdns.submitQuery(MdnsServiceName);
					break;
				default:
					break;
				}
			}
			
			// The branch follows MdnsServiceName: while it is still the generic type, replies are
			// scanned for a matching name; once it is an instance name, a reply is taken as the
			// device's address.
			private void handleRsponse(final MdnsPacket packet){
				if(MdnsServiceName.equals("_http._tcp.local"))
				{
					if (packet.getName().contains("D-Link SharePort"))
					{
						// Each matching reply schedules its own query 1000 ms later, and the last
						// one to run leaves its name in MdnsServiceName.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								MdnsServiceName = packet.getName();
								mdns.submitQuery(MdnsServiceName);
							}
						}, 1000);
					}
				}
				else
				{
					// The timeout is cancelled first so MdnsEnd cannot show the Wi-Fi dialog after
					// an address was found.
					mdnsWaitHandler.removeCallbacks(mdnsEnd);
					Log.i("tag", "name="+packet.getName()+",ip="+packet.getAddress().getHostAddress()+",port="+packet.getPort());

					// The found host and port, the fixed id "admin" and mLocalPwd become the
					// SettingInfo that initDrws reads.
					SettingInfo info = FM.getInstance().getSettingInfo();
					info.setIp(packet.getAddress().getHostAddress());
					info.setPort(packet.getPort());
					info.setId("admin");
					info.setPwd(mLocalPwd);
					FM.getInstance().setSettingInfo(info);
					bGetIP = true;

					// initDrws starts its own thread, so the monitor is shut down right after
					// without waiting for the result.
					initDrws();
					if(mdns != null){
						mdns.submitQuit();
						mdns = null;
					}
				}
			}
			
			// Does the same cleanup as MdnsEnd but at once, cancelling the pending timeout.
			private void handleError(String errMsg) {
                Log.i("tag", "mdns error("+errMsg+")");

                mdnsWaitHandler.removeCallbacks(mdnsEnd);
                
                if(mdns != null){
					mdns.submitQuit();
					mdns = null;
				}
                
                if(progDlg.isShowing())
					progDlg.dismiss();
                
                if(!bGetIP) {
                    FM.setShowLoginString(true);
                    mAlertDlgWifiSettings.show();
                }
            }		
		});			
		mdns.start();						
		
		Log.i("tag", "call mdns start");
						
		
		// After 15000 ms without a resolved address the search is abandoned and the Wi-Fi dialog
		// appears.
		mdnsWaitHandler.postDelayed(mdnsEnd, 15000);
	}
	
	/**
	 * Shows the progress dialog before the connectivity check; offline, it dismisses it, turns on
	 * favorite-only mode and shows the no-internet dialog, otherwise it starts the mDNS search.
	 */
	void doLoginProc(){
		progDlg = ProgressDialog.show(MydlinkLoginPageV21.this, "", getResources().getString(R.string.logging));
		if(!CommonFun.isOnline(mThis)){
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (progDlg.isShowing())
						progDlg.dismiss();
					setSettingMode(true);
					FM.setShowLoginString(true);
					mAlertDlgNoInternet.show();
				}
			});
		}
		else{
			// mdns will init drws
			initMdns();
		}
	}
	
	/**
	 * Initializes DrwsProtocol with the resolved settings on a worker thread. A result of 1 counts
	 * as success and opens Main in local mode. Codes 5003, 9001 and 9002 show their dialogs, and
	 * any other code shows a generic message whose click opens Main in favorite-only mode. The
	 * guard flag is cleared at the end even when init throws.
	 */
	protected void initDrws()
	{
		if (mRunInitDrws == true)
			return;

		new Thread(new Runnable() {
			@Override
			public void run() {
				mRunInitDrws = true;
				final SettingInfo info = FM.getInstance().getSettingInfo();
				try {
					Log.i("tag", "try drws with ip:"+info.getIp());
					final long errCode = mDrws.init(info, new IDrwsListener() {
						@Override
						public void progress(int current, int total) {
						}
						@Override
						public void error(int errorCode, String errMsg) {	
							Log.i("taq", "errCode="+errMsg);
						}
						@Override
						public void taskCompleted(long result, String data, String sn) {
						}
					});

					// Error dialogs must be shown from the UI thread, so the failure branch is
					// posted there.
					if (errCode != 1){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(progDlg.isShowing())
									progDlg.dismiss();

								FM.setShowLoginString(true);
								
								if(errCode == 5003)
									mAlertDlgAuthFail_5003.show();
								else if(errCode == 9001)
									mAlertDlgAuthFail_9001.show();	
								else if(errCode == 9002)
									mAlertDlgAuthFail_9002.show();	
								else{
									ErrMsgCtrl.getInstance(mThis).outputMsg(mThis, 9001,
											getResources().getString(R.string.error),
											"",
											true, true, new View.OnClickListener(){
												@Override
												public void onClick(View v) {
													FM.getInstance().setFavoriteOnly(true);
													showActivity(Main.class);
												}
											});								
								}
							}
						});
					}
					else {
						// The success branch runs directly on the worker thread.
						if(progDlg.isShowing())
							progDlg.dismiss();
						
                        // Stores the protocol through FM's static setter as well, besides the
                        // instance setter called in initRes.
                        FM.setDrws(mDrws);
                        FM.setLinkState(FM.MODE_LOCAL);
                        showActivity(Main.class);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				mRunInitDrws = false;
			}
		}).start();
	}

	/**
	 * Clears LOGIN_INFO, then stores the encoded account, password, ENCRYPT "1" and REMEMBER "1"
	 * when the switch is on, or only REMEMBER "0" when it is off. FM receives the credentials
	 * either way, before the connectivity check decides between the offline dialog and
	 * loginMyDlink.
	 */
	private void doRemoteLogin()
	{			
		final String account = mAccount.getText().toString();
		final String pwd = mRemotePwd.getText().toString();	
		
		SharedPreferences info_settings = getApplicationContext().getSharedPreferences("LOGIN_INFO", 0);
		SharedPreferences.Editor editor = info_settings.edit();
		editor.clear();
		FM.getInstance().setMyDlinkAccount(account);
		FM.getInstance().setMyDlinkPwd(pwd);
			
		if(mSwitchOn){
			try {
				editor.putString("ACCOUNT", CommonFun.AESEncode(account, FM.ENCRYPTION_KEY));
				editor.putString("PASSWORD", CommonFun.AESEncode(pwd, FM.ENCRYPTION_KEY));
			} catch (Exception e) {
				e.printStackTrace();
			}
			editor.putString("ENCRYPT", "1");
			editor.putString("REMEMBER", "1");
		}
		else
		{
			editor.putString("REMEMBER", "0");
		}
		editor.commit();			
					
		if (!CommonFun.isOnline(mThis))
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					 mAlertDlgNoInternet.show();		
				}
			});
		}
		else{	
			loginMyDlink(account, pwd);
        }
		// Runs after the login thread has started, so the keyboard closes while the request is in
		// flight.
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mAccount.getApplicationWindowToken(), 0);
		imm.hideSoftInputFromWindow(mRemotePwd.getApplicationWindowToken(), 0);

	}
		
	/**
	 * Posts email and password as a form with a 10000 ms connect timeout on a worker thread, then
	 * parses the reply into the two device lists FM builds. The local progressDlg hides the field
	 * of the same name.
	 */
	private void loginMyDlink(final String mail, final String pwd){	
		final ProgressDialog progDlg = ProgressDialog.show(this, "", getResources().getString(R.string.logging));
		new Thread(new Runnable(){
			@Override
			public void run() {
				String responseStr = null;
				HttpEngine httpEngine = new HttpEngine();
				httpEngine.setRequestMethod("POST");
				httpEngine.setConnectTimeout(10000);
				httpEngine.addFormArgs("email", mail);
				httpEngine.addFormArgs("password", pwd);
															
				try {
					String url = "https://www.mydlink.com/m/index.php?signin";
					httpEngine.connect(url);				
					responseStr = httpEngine.getResponseString();
					Log.i("tag", responseStr);
					// The reply is treated as comma-separated, and only the first field is
					// compared with the redirect marker.
					String[] parsedResponsed = responseStr.split(",");	
					
					// a "redirect,<host>" reply names the host to sign in at
					if (parsedResponsed != null){
						if (parsedResponsed[0].equals("redirect"))
						{
							httpEngine.close();
							url = parsedResponsed[1].trim();
							URI redirectUri = new URI(url);
							// The trimmed second field must parse as an https URI with a host, and
							// then gets the same sign-in path appended; any other value throws
							// IOException, which the catch below turns into the failure message.
							if (!"https".equalsIgnoreCase(redirectUri.getScheme()) || redirectUri.getHost() == null)
								throw new IOException("Unsupported sign-in host: " + url);
							url = url + "/m/index.php?signin";

							System.out.println(url);
							httpEngine.connect(url);
							responseStr = httpEngine.getResponseString();
							Log.i("tag", responseStr);
						}
					}					
					
					mMyDlinkDevice = FM.getInstance().getMyDlinkDevList(responseStr,FM.getFilterCtl());
					mDevice = FM.getInstance().getDevList(responseStr, FM.getFilterCtl());
					
					// A null list means the reply could not be read as a device list, so the raw
					// text is shown; an empty list means sign-in worked but no devices were
					// returned, reported as error 9006.
					if (mMyDlinkDevice == null)
					{
						final String strMsg = responseStr;
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{	
								// Only a reply containing the invalid account text gets the
								// credential dialog; any other text is shown as a toast.
								if (strMsg.contains("Invalid Account/Password") == true)
									mAlertDlgMydlinkAuthFail.show();
								else
									Toast.makeText(mThis, strMsg, Toast.LENGTH_SHORT).show();
							}
						});
					}
					else if (mMyDlinkDevice.size() == 0) {
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								final String title = getResources().getString(R.string.error);
								final String msg = "";
								ErrMsgCtrl.getInstance(mThis).outputMsg(mThis,
										9006,title,msg,	true, true,
										null);
							}
						});
					}
					else 
					{
						// Fetches the supported-model list and a thumbnail per device on this
						// worker thread; each device takes the image of the first model whose name
						// matches, and if the list is null, no thumbnails are set.
						final List<SupportDevice> supportList = FM.getSupportDeviceFromServer();
						if (supportList != null)
						{
							for (MyDlinkDevice dev : mMyDlinkDevice)
							{
								String name = dev.getModelName();
								
								for (SupportDevice sup : supportList)
								{
									if (name.equals(sup.getModel()) == true)
									{
										dev.setThumb(CommonFun.getRemoteBitmap(sup.getXhdpi_path(), null, false));
										break;
									}
								}
							}
						}

						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (progDlg.isShowing())
									progDlg.dismiss();

								// The lists are stored in FM before DevicePage starts so that page
								// can read them.
								FM.getInstance().setMyDlinkDeviceList(mMyDlinkDevice);
								FM.getInstance().setDeviceList(mDevice);

								Intent intent = new Intent(mThis, DevicePage.class);
								startActivityForResult (intent, 0);
							}
						});
					}
				} catch (final Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Log.i("tag", "loginMyDlink Exception, e.getMessage()="+e.getMessage());
							final String title = getResources().getString(R.string.loginfail)+"[m9006]";
							final String msg = getResources().getString(R.string.error);
							ErrMsgCtrl.getInstance(mThis).outputMsg(mThis,
									0,title,msg,
									true, true, new View.OnClickListener(){
										@Override
										public void onClick(View v) {
										}		
									});
						}
					});
				}
				finally {
					if (progDlg.isShowing())
						progDlg.dismiss();
					httpEngine.close();
				}
			}
			
		}).start();		
	}

	
	/**
	 * Only the remember switch id updates mSwitchOn; other ids are ignored.
	 */
	@Override
	public void OnChanged(int viewID, boolean checkState) {
		if (viewID == R.id.btnSwitch)	{
			mSwitchOn = checkState;
		}
		
	}
	
	/**
	 * Back asks for confirmation through the exit dialog instead of finishing at once.
	 */
	@Override
	public void onBackPressed(){
		mAlertDlgExit.show();
	}

	/**
	 * Loads the layout for the new orientation and reruns initRes, which also reloads stored
	 * credentials over any text typed but not saved. mIsLocal is untouched by initRes, so the
	 * click afterwards restores the tab that was showing; an orientation that is neither value
	 * keeps the previous layout and mIsLand.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		
		if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT) {  
			setContentView(R.layout.mydlink_login_page_two_one);
			mIsLand = false;
		} 
		else if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){  
			setContentView(R.layout.mydlink_login_page_two_one_land); 
			mIsLand = true;
		}	
		CustomScreen.setScreen(this);
		initRes();
		if(mIsLocal)
			mBtnLocalTab.performClick();
		else
			mBtnRemoteTab.performClick();
	}
	
 	@Override
	protected void onDestroy() {
		// Unbinds the service connection FM holds, only when one exists, before the activity is
		// destroyed.
		ServiceConnection sc = FM.getServiceConnect();
		if(sc != null)
			unbindService(sc);
		super.onDestroy();
	}
}
