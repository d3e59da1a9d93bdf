/*
 * Shows the connection and display settings (account, password, domain, port, background and
 * language), loads them from the private "SETTINGS" preferences and writes them back when Apply is
 * pressed. The stored language is applied to the app resources before the labels are filled in, so
 * every label follows it. Apply validates the port, saves the preferences, copies the plain values
 * into the shared SettingInfo held by FM, then starts Main in tech mode and closes this page.
 * Cancel and Back close the page without saving.
 */
package com.drarano.srd1.app.shareport.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.Main;
import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.lib.misc.CommonFun;
import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;

import java.util.Locale;

public class SettingPageForTest extends Activity{
	
	/**
	 * Lets the anonymous click listener pass this Activity as the Intent's Context, since "this"
	 * inside the listener is the listener.
	 */
	SettingPageForTest mThis;
		
	EditText mEdtAccount, mEdtPassword, mEdtDomain, mEdtPort;
	Button mBtnApply, mBtnCancel;
	TextView mTxtVer;
	TextView mTxtTitle, mtxtTitleLogin, mTxtID, mTxtPassword, mTxtTitleRemoteSetup;
	TextView mTxtDomain, mTxtPort, mTxtBackgroundTitle, mTxtLangTitle, mTxtCopyright;
	AlertDialog.Builder mAlertBuilder;
	/**
	 * Built once in initAlertMessage and shown again on each rejected Apply.
	 */
	AlertDialog mAlertInvalidPort, mAlertInvalidLimit;
	
	Spinner mSpinBG;
	Spinner mSpinLang;
	
	/** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	        
        setContentView(R.layout.setting_page);
        
        mThis = this;
               
	    // findViews must run first, because initResStringLang sets text on mBtnApply and
	    // mBtnCancel and would otherwise hit null fields.
	    findViews();
        initResStringLang();
        setButtonListeners();   
        
        initAlertMessage(); 
	        	    
	    //set the source & delegate
	    ArrayAdapter<CharSequence> adapterBG = ArrayAdapter.createFromResource(this, 
	    					R.array.background_array, android.R.layout.simple_spinner_item);
	    adapterBG.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    mSpinBG.setAdapter(adapterBG);
	    mSpinBG.setOnItemSelectedListener(new SpinBGOnItemSelectedListener());
	    
	    ArrayAdapter<CharSequence> adapterLang = ArrayAdapter.createFromResource(this, 
	    					R.array.lang_array, android.R.layout.simple_spinner_item);
	    adapterLang.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    mSpinLang.setAdapter(adapterLang);
	    mSpinLang.setOnItemSelectedListener(new SpinLangOnItemSelectedListener());
	    
	    // Runs after both spinners have adapters, because it calls setSelection with the stored
	    // positions.
	    getSharedPreferences();	   	    
	    Resources res = this.getResources();		    
	    String ver = CommonFun.getVersionName(this.getApplicationContext(), this.getClass());
	    mTxtVer.setText(String.format(res.getString(R.string.version), ver));		
	    
		ImageView imgN = (ImageView)this.findViewById(R.id.imageTopbar);
		imgN.setVisibility(View.INVISIBLE);

	    //Move the initial focus to the title view
        TextView txtTitle = (TextView)findViewById(R.id.textTitle);
        txtTitle.setFocusable(true);
        txtTitle.setFocusableInTouchMode(true);
        // Gives the title the initial focus so that no edit field holds focus when the page opens.
        txtTitle.requestFocus();
    }	
	    
	private void findViews() {
        mEdtAccount = (EditText)findViewById(R.id.editAccount);
        mEdtPassword = (EditText)findViewById(R.id.editPassword);
        mEdtDomain = (EditText)findViewById(R.id.editDomain);
        mEdtPort = (EditText)findViewById(R.id.editPort);
        mBtnApply = (Button)findViewById(R.id.btnApply);
        mBtnCancel = (Button)findViewById(R.id.btnCancel);
        mTxtVer = (TextView)findViewById(R.id.textVersion);
        mSpinBG = (Spinner)findViewById(R.id.spinnerBackground);
	    mSpinLang = (Spinner)findViewById(R.id.spinnerLang);
	}
		
	/**
	 * A missing LANG or "0" selects the device default locale, and any other stored value selects
	 * US English. The resource configuration is updated before the strings are read, so each
	 * getString below returns text in that locale. The label fields found here are also the views
	 * closeSWKeybord uses.
	 */
	private void initResStringLang() {
		
		SharedPreferences pref = this.getSharedPreferences("SETTINGS", MODE_PRIVATE);
		if(pref.getString("LANG", "0").equals("0")) {	//"0": device language 
			Configuration config = new Configuration();
			config.locale = Locale.getDefault();
			this.getResources().updateConfiguration(config, this.getResources().getDisplayMetrics());
		} else {
			Configuration config = new Configuration();
			config.locale = Locale.US;
			this.getResources().updateConfiguration(config, this.getResources().getDisplayMetrics());			
		}
		
		mTxtTitle = (TextView)findViewById(R.id.textTitle);
		mTxtTitle.setText(getResources().getString(R.string.settings));
		mtxtTitleLogin = (TextView)findViewById(R.id.textTitleLogin);		
		mtxtTitleLogin.setText(getResources().getString(R.string.LoginTitle));
		mTxtID = (TextView)findViewById(R.id.textID);
		mTxtID.setText(getResources().getString(R.string.User_Name));
		mTxtPassword = (TextView)findViewById(R.id.textPassword);
		mTxtPassword.setText(getResources().getString(R.string.password));
		mTxtTitleRemoteSetup = (TextView)findViewById(R.id.textTitleRemoteSetup);		
		mTxtTitleRemoteSetup.setText(getResources().getString(R.string.RemoteSetup));
		mTxtDomain = (TextView)findViewById(R.id.textDomain);
		mTxtDomain.setText(getResources().getString(R.string.domain));
		mTxtPort = (TextView)findViewById(R.id.textPort);
		mTxtPort.setText(getResources().getString(R.string.port));
		mTxtBackgroundTitle = (TextView)findViewById(R.id.textBackgroundTitle);
		mTxtBackgroundTitle.setText(getResources().getString(R.string.playbackground));		
		mTxtLangTitle = (TextView)findViewById(R.id.textLangTitle);
		mTxtLangTitle.setText(getResources().getString(R.string.language));		
		mTxtCopyright = (TextView)findViewById(R.id.textCopyright);		
		mTxtCopyright.setText(getResources().getString(R.string.CopyRight));	
		mBtnApply.setText(getResources().getString(R.string.apply));		
		mBtnCancel.setText(getResources().getString(R.string.cancel));
		
	}
	
	/**
	 * Asks the input method manager to hide the soft keyboard using the window token of each label
	 * view, with no flags.
	 */
	private void closeSWKeybord() {
		InputMethodManager imm = (InputMethodManager)getSystemService((INPUT_METHOD_SERVICE));
		imm.hideSoftInputFromWindow(mTxtID.getApplicationWindowToken(), 0);
		imm.hideSoftInputFromWindow(mTxtPassword.getApplicationWindowToken(), 0);
		imm.hideSoftInputFromWindow(mTxtDomain.getApplicationWindowToken(), 0);
		imm.hideSoftInputFromWindow(mTxtPort.getApplicationWindowToken(), 0);
	}
	
	/**
	 * Accepts any text that Integer.parseInt accepts, including "0" and negative numbers; the
	 * 1..65535 range is checked by the caller. Empty text, "abc" or "99999999999" (beyond int)
	 * return false.
	 */
	private boolean isPortNumber(String text) {
		try {
			Integer.parseInt(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	private void setButtonListeners() {
		
		mBtnApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// An empty or non-numeric port gets the port alert.
				if(!isPortNumber(mEdtPort.getText().toString())) {
					mAlertInvalidPort.show();
				}
				else if(Integer.valueOf(mEdtPort.getText().toString()) >= 1 && Integer.valueOf(mEdtPort.getText().toString()) <= 65535) {

					// Preferences and FM are updated before Main starts, so Main reads the new
					// values; the keyboard is hidden before finish closes this page.
					setSharedPreferences();					
					FM.getInstance().setTechMode(true);
					
					Intent intent = new Intent();
		        	intent.setClass(mThis, Main.class);		        	
		        	startActivity(intent);	        	
		        	
					closeSWKeybord();
					finish();
				}
				else
					mAlertInvalidLimit.show();
			} 
		});

		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			} 
		});
	}
	
	/**
	 * Account and password are AES-encoded with FM.ENCRYPTION_KEY before storing. If encoding
	 * throws, the stack trace is printed and that key keeps whatever value was stored before.
	 */
	private void setSharedPreferences() {
		SharedPreferences pref = this.getSharedPreferences("SETTINGS", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		try {
			editor.putString("ACCOUNT", CommonFun.AESEncode(mEdtAccount.getText().toString(), FM.ENCRYPTION_KEY));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			editor.putString("PASSWORD", CommonFun.AESEncode(mEdtPassword.getText().toString(), FM.ENCRYPTION_KEY));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// "1" marks the stored account and password as encoded; getSharedPreferences decodes them
		// only when this flag is "1".
		editor.putString("ENCRYPT", "1");
		editor.putString("DOMAIN", mEdtDomain.getText().toString());
		editor.putString("PORT", mEdtPort.getText().toString());
		// ArrayAdapter reports an item's position as its id, so the spinner position is stored,
		// and getSharedPreferences passes it back to setSelection.
		editor.putString("BG", String.valueOf(mSpinBG.getSelectedItemId()));
		editor.putString("LANG", String.valueOf(mSpinLang.getSelectedItemId()));
		// commit writes the preferences synchronously before Main is started.
		editor.commit();
		
		// The in-memory SettingInfo gets the plain, unencoded account and password. parseInt
		// cannot throw here because Apply has already checked the port.
		SettingInfo sInfo = FM.getInstance().getSettingInfo();
		sInfo.setId(mEdtAccount.getText().toString());	
		sInfo.setPwd(mEdtPassword.getText().toString());		
		sInfo.setIp(mEdtDomain.getText().toString());
		sInfo.setPort(Integer.parseInt(mEdtPort.getText().toString()));
		// Only the first background item (position 0) turns background mode on.
		if(mSpinBG.getSelectedItemId() == 0) {
			sInfo.setBackgroundMode(true);
		} else {
			sInfo.setBackgroundMode(false);
		}
		sInfo.setLang((int)mSpinLang.getSelectedItemId());
		FM.getInstance().setSettingInfo(sInfo);
	}
		
	/**
	 * Fills the fields from the stored preferences. When ENCRYPT is missing it reads as "", so
	 * nothing is decoded and the values appear as stored. The default account "admin" and an empty
	 * password are never decoded. If decoding fails, the raw stored string is shown. BG and LANG
	 * default to position 0.
	 */
	private void getSharedPreferences() {
		SharedPreferences pref = this.getSharedPreferences("SETTINGS", MODE_PRIVATE);
		
		String encrypt = pref.getString("ENCRYPT", "");
		
		String account = pref.getString("ACCOUNT", "admin");
		if(!account.equals("admin") && encrypt.equals("1")) {
			try {
				account = CommonFun.AESDecode(account, FM.ENCRYPTION_KEY);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mEdtAccount.setText(account);
		
		String password = pref.getString("PASSWORD", "");
		if(!password.equals("") && encrypt.equals("1")) {
			try {
				password = CommonFun.AESDecode(password, FM.ENCRYPTION_KEY);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mEdtPassword.setText(password);
		
		mEdtDomain.setText(pref.getString("DOMAIN", "example.dlinkddns.com"));
		mEdtPort.setText(pref.getString("PORT", "8181"));
		mSpinBG.setSelection(Integer.parseInt(pref.getString("BG", "0")));
		mSpinLang.setSelection(Integer.parseInt(pref.getString("LANG", "0")));
	}
	
	
	 /**
	  * Back returns RESULT_CANCELED with the extra "retry" = 1 and finishes. Returning true
	  * consumes the key, so onBackPressed is not reached from this path. The Home key is also
	  * consumed, and all other keys get the default handling.
	  */
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:				
			Intent i = new Intent();
        	i.putExtra("retry", 1);
        	setResult(RESULT_CANCELED, i);
        	finish();
			return true;
		case KeyEvent.KEYCODE_HOME:
	        return true;
        }

        return super.onKeyDown(keyCode, event);
    } 
	 
	@Override
	public void onBackPressed() {		
		super.onBackPressed();
	}
	
	/**
	 * Only logs the chosen position; the selection is read from the spinner when Apply saves.
	 */
	public class SpinBGOnItemSelectedListener implements AdapterView.OnItemSelectedListener
	{
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			if(position==0){
				Log.i("tag","bg select = " + 0);
			}else if(position==1){
				Log.i("tag","bg select = " + 1);
			}
			
		}
		public void onNothingSelected(AdapterView<?> parent) {}
	}
	
	/**
	 * Like the background listener, it only logs; the language takes effect through the saved LANG
	 * the next time initResStringLang runs.
	 */
	public class SpinLangOnItemSelectedListener implements AdapterView.OnItemSelectedListener
	{
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			if(position==0){
				Log.i("tag","lang select = " + 0);
			}else if(position==1){
				Log.i("tag","lang select = " + 1);
			}
			
		}
		public void onNothingSelected(AdapterView<?> parent) {}
	}
	/**
	 * Builds two non-cancelable warning dialogs that differ only in their message. Each dialog's
	 * single button just dismisses it. The builder field is replaced by a new builder for the
	 * second dialog.
	 */
	private void initAlertMessage(){
		//Alert Invalid port
		mAlertBuilder = new AlertDialog.Builder(this);
		mAlertBuilder.setIcon(R.drawable.warning_icon48)
		.setMessage(getResources().getString(R.string.InvalidPort))
		.setTitle("Warning")
		.setCancelable(false)
		.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){}
		});
		mAlertInvalidPort = mAlertBuilder.create();	
		
		//Alert Invalid limit
		mAlertBuilder = new AlertDialog.Builder(this);
		mAlertBuilder.setIcon(R.drawable.warning_icon48)
		.setMessage(getResources().getString(R.string.PortLimit))
		.setTitle("Warning")
		.setCancelable(false)
		.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){}
		});
		mAlertInvalidLimit = mAlertBuilder.create();				
	}
}
