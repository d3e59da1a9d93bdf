/*
 * A settings screen that edits the device login, a second account stored under "LOGIN_INFO", the
 * remote domain and port, the playback background mode and the language. onCreate first applies
 * the stored language to the resources, then binds and labels views, fills both spinners and loads
 * the saved values, decoding AES-encoded entries. Apply checks the port, then writes both
 * preference files and FM's SettingInfo, and finishes with RESULT_OK. Cancel and back finish with
 * RESULT_CANCELED; all three results carry "retry"=1. A comma-separated "history" preference feeds
 * the drop-down of past accounts, capped at ten entries.
 */
package com.drarano.srd1.app.shareport.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.Main;
import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.app.shareport.ctrl.ErrMsgCtrl;
import com.drarano.srd1.lib.misc.CommonFun;
import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;

import java.util.Locale;

public class SettingPage extends Activity {
    EditText mEdtAccount;
    EditText mEdtPassword;
    AutoCompleteTextView mEdtMydlinkAccount;
    EditText mEdtMydlinkPassword;
    EditText mEdtDomain;
    EditText mEdtPort;
    Button mBtnApply;
    Button mBtnCancel;
    TextView mTxtVer;
    Spinner mSpinBG;
    Spinner mSpinLang;    
    TextView mTxtTitle;
    TextView mTxtID;
    TextView mTxtPassword;
    TextView mTxtMydlinkTitleLogin, mTxtMydlinkID;
    TextView mTxtMydlinkPassword;
    TextView mtxtTitleLogin;
    TextView mTxtDomain;
    TextView mTxtPort;
    TextView mTxtLegal;
    TextView mTxtCopyright;
    TextView mTxtBackgroundTitle;
    TextView mTxtLangTitle;
    Button mBtnTerms;
    Button mBtnPrivacy;
    TextView mTxtTitleRemoteSetup;
    protected SettingPage mThis;
    /**
     * Intent for the offline LegalPage, created anew on each terms or privacy tap while offline.
     */
    Intent mLegalPage;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters here. findViews must run before initResStringLang because that method sets
        // button texts, and goneSettingPageRes needs the label views that initResStringLang binds.
        setContentView(R.layout.setting_page);
        findViews();
        initResStringLang();
        setButtonListeners();


        // In the variant flagged by Main, the device account, remote setup, domain and port rows
        // are hidden and the login title is replaced.
        if(Main.IS_MYDLINK_APP){
        	goneSettingPageRes();
        }
        
        // The adapters must be set before getSharedPreferences(), which calls setSelection on both
        // spinners.
        ArrayAdapter<CharSequence> adapterBG = ArrayAdapter.createFromResource(this, R.array.background_array, android.R.layout.simple_spinner_item);
        adapterBG.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinBG.setAdapter(adapterBG);
        
        ArrayAdapter<CharSequence> adapterLang = ArrayAdapter.createFromResource(this, R.array.lang_array, android.R.layout.simple_spinner_item);
        adapterLang.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinLang.setAdapter(adapterLang);
        
        // This is the private no-argument overload below, which loads stored values into the
        // fields. It is not Context.getSharedPreferences(String, int).
        getSharedPreferences();
        initAccountEditView(mEdtMydlinkAccount);
        
        Resources res = getResources();
        String version = CommonFun.getVersionName(getApplicationContext(), this.getClass());
        mTxtVer.setText(String.format(res.getString(R.string.version), version));

        ImageView topbar = (ImageView) findViewById(R.id.imageTopbar);
        topbar.setVisibility(View.INVISIBLE);

        // Giving focus to the title keeps the initial focus off the edit fields.
        TextView tmpTitle = (TextView) findViewById(R.id.textTitle);
        tmpTitle.setFocusable(true);
        tmpTitle.setFocusableInTouchMode(true);
        tmpTitle.requestFocus();
    }

    /**
     * Binds only the edit fields, buttons, spinners and version text; the label TextViews are
     * bound in initResStringLang.
     */
    private void findViews() {
        mEdtAccount = (EditText) findViewById(R.id.editAccount);
        mEdtPassword = (EditText) findViewById(R.id.editPassword);
        mEdtMydlinkAccount = (AutoCompleteTextView) findViewById(R.id.editMydlinkAccount);
        mEdtMydlinkPassword = (EditText) findViewById(R.id.editMydlinkPassword);
        mEdtDomain = (EditText) findViewById(R.id.editDomain);
        mEdtPort = (EditText) findViewById(R.id.editPort);        
        mBtnApply = (Button) findViewById(R.id.btnApply);
        mBtnCancel = (Button) findViewById(R.id.btnCancel);
        mTxtVer = (TextView) findViewById(R.id.textVersion);
        mSpinBG = (Spinner) findViewById(R.id.spinnerBackground);
        mSpinLang = (Spinner) findViewById(R.id.spinnerLang);        
        mBtnTerms = (Button) findViewById(R.id.btnTermsOfUse);
        mBtnPrivacy = (Button) findViewById(R.id.btnPrivacyPollcy);
    }
    
    /**
     * Needs initResStringLang to have run first, since mtxtTitleLogin, mTxtID,
     * mTxtTitleRemoteSetup, mTxtDomain and mTxtPort are bound there.
     */
    void goneSettingPageRes(){
    	mtxtTitleLogin.setText(getResources().getString(R.string.title_admin_login));
    	mTxtID.setVisibility(View.GONE);
    	mEdtAccount.setVisibility(View.GONE);
    	mTxtTitleRemoteSetup.setVisibility(View.GONE);
    	mTxtDomain.setVisibility(View.GONE);
    	mTxtPort.setVisibility(View.GONE);
    	mEdtDomain.setVisibility(View.GONE);
    	mEdtPort.setVisibility(View.GONE); 
    }
    /**
     * A stored LANG of "0" (also the default) keeps the device locale; any other value, e.g. "1",
     * forces Locale.US. The configuration is updated before the getString calls below so that
     * every label uses the chosen locale.
     */
    private void initResStringLang() {
        SharedPreferences sp = getSharedPreferences("SETTINGS", 0);
        String tmpLang = sp.getString("LANG", "0");
        if(tmpLang.equals("0")) {            
            Configuration config = new Configuration();
            config.locale = Locale.getDefault();
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        } else {            
            Configuration config = new Configuration();
            config.locale = Locale.US;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
        
        mTxtTitle = (TextView) findViewById(R.id.textTitle);
        mTxtTitle.setText(getResources().getString(R.string.settings));       
        
        mtxtTitleLogin = (TextView) findViewById(R.id.textTitleLogin);
        mtxtTitleLogin.setText(getResources().getString(R.string.LoginTitle));
        
        mTxtID = (TextView) findViewById(R.id.textID);
        mTxtID.setText(getResources().getString(R.string.User_Name));

        mTxtPassword = (TextView) findViewById(R.id.textPassword);
        mTxtPassword.setText(getResources().getString(R.string.password));

        mTxtMydlinkTitleLogin = (TextView) findViewById(R.id.textTitleMydlinkSetup);
        mTxtMydlinkTitleLogin.setText(getResources().getString(R.string.title_mydlink_login));
        
        mTxtMydlinkID = (TextView) findViewById(R.id.textMydlinkID);
        mTxtMydlinkID.setText(getResources().getString(R.string.mydlink_email));

        mTxtMydlinkPassword = (TextView) findViewById(R.id.textMydlinkPassword);
        mTxtMydlinkPassword.setText(getResources().getString(R.string.mydlink_pw));
        
        mTxtTitleRemoteSetup = (TextView) findViewById(R.id.textTitleRemoteSetup);
        mTxtTitleRemoteSetup.setText(getResources().getString(R.string.RemoteSetup));

        mTxtDomain = (TextView) findViewById(R.id.textDomain);
        mTxtDomain.setText(getResources().getString(R.string.domain));

        mTxtPort = (TextView) findViewById(R.id.textPort);
        mTxtPort.setText(getResources().getString(R.string.port));
        
        mTxtBackgroundTitle = (TextView) findViewById(R.id.textBackgroundTitle);
        mTxtBackgroundTitle.setText(getResources().getString(R.string.playbackground));

        mTxtLangTitle = (TextView) findViewById(R.id.textLangTitle);
        mTxtLangTitle.setText(getResources().getString(R.string.language));

        mTxtLegal = (TextView) findViewById(R.id.textTitleLegal);
        mTxtLegal.setText(getResources().getString(R.string.legal));

        mTxtCopyright = (TextView) findViewById(R.id.textCopyright);
        mTxtCopyright.setText(getResources().getString(R.string.CopyRight));

        mBtnApply.setText(getResources().getString(R.string.apply));
        mBtnCancel.setText(getResources().getString(R.string.cancel));
        mBtnTerms.setText(getResources().getString(R.string.termsOfUse));
        mBtnPrivacy.setText(getResources().getString(R.string.privacyPollcy));
    }
    
    /**
     * Hides the soft keyboard for this window before the page finishes.
     */
    private void closeSWKeybord() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);          
        imm.hideSoftInputFromWindow(mTxtID.getApplicationWindowToken(), 0);
        imm.hideSoftInputFromWindow(mTxtPassword.getApplicationWindowToken(), 0);
        imm.hideSoftInputFromWindow(mTxtDomain.getApplicationWindowToken(), 0);
        imm.hideSoftInputFromWindow(mTxtPort.getApplicationWindowToken(), 0);
    }
    
    private void setButtonListeners() {

        mBtnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	// An empty port shows the InvalidPort warning, and the page stays open with
            	// nothing saved.
            	if(mEdtPort.getText().toString().equals("")){
            		ErrMsgCtrl.getInstance(mThis).outputMsg(SettingPage.this, 0, getResources().getString(R.string.warning), getResources().getString(R.string.InvalidPort), true, true, null);
            	}
            	else if((parsePort(mEdtPort.getText().toString()) < 1)
            			||(parsePort(mEdtPort.getText().toString()) > 65535)){
            		ErrMsgCtrl.getInstance(mThis).outputMsg(SettingPage.this, 0, getResources().getString(R.string.warning), getResources().getString(R.string.PortLimit), true, true, null);
            	}else{
            		// Settings are written before finishing, and the "retry" extra tells the
            		// caller to reconnect. setLinkState(FM.MODE_FAVOR) resets the link state
            		// before the page closes.
            		setSharedPreferences(); 
            		// The first-install flag in FM is cleared only by a successful apply.
            		FM.setIsFirstInstall(false);
                    Intent intent = new Intent();
                    intent.putExtra("retry", 1);
                    setResult(RESULT_OK, intent);
                    closeSWKeybord();
                    FM.setLinkState(FM.MODE_FAVOR);
                    finish();
            	}
            }
        });

        // Cancel writes nothing, but its result still carries "retry"=1 like apply.
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.putExtra("retry", 1);
                setResult(RESULT_CANCELED, intent);
                closeSWKeybord();
                finish();
            }
        });
        
        // When online, the terms page opens in a browser. When offline, FM's legal id is set to 1
        // before LegalPage starts; the privacy button uses 2.
        mBtnTerms.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                if(CommonFun.isOnline(getApplicationContext())) {
                    Uri uri = Uri.parse("https://www.mydlink.com/termsOfUse");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } else {
                    FM.setLegalID(1);
                    mLegalPage = new Intent(getApplicationContext(), LegalPage.class);
                    startActivity(mLegalPage);
                }
            }
        });
        
        mBtnPrivacy.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                if(CommonFun.isOnline(getApplicationContext())) {
                    Uri uri = Uri.parse("https://www.mydlink.com/privacyPolicy");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } else {
                    FM.setLegalID(2);
                    mLegalPage = new Intent(getApplicationContext(), LegalPage.class);
                    startActivity(mLegalPage);
                }
            }
        });
    }
    
    /**
     * Prepends "param," to the history when that text is not already in it, so the newest account
     * comes first. For example, history "b,a," plus "c" gives "c,b,a,".
     */
    private void saveAccountHistory(String param) { 
    	SharedPreferences settings = getSharedPreferences("SETTINGS", 0);   	
        String allParam = settings.getString("history", "");    	
        int parIndex = allParam.indexOf(param + ",");
        SharedPreferences.Editor editor = settings.edit(); 
        if (parIndex < 0 ) { 
        	StringBuilder sb = new StringBuilder(allParam);
        	sb.insert(0, param + ",");        	
        	editor.putString("history", sb.toString()).commit();            
        }
    }
    
    /**
     * Returns -1 for empty text, non-digits and values outside the int range, all of which throw
     * NumberFormatException.
     */
    private int parsePort(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    
    private void clearHistory() {
    	SharedPreferences settings = getSharedPreferences("SETTINGS", 0);
    	SharedPreferences.Editor editor = settings.edit(); 
    	editor.putString("history", "").commit();
    }
    
    /**
     * String.split drops trailing empty strings, so "c,b,a," gives [c, b, a]. An empty history
     * gives a single empty string.
     */
    private void initAccountEditView(AutoCompleteTextView param) {
		SharedPreferences settings  = getSharedPreferences("SETTINGS", 0);
		String allParam = settings.getString("history", "");
		String[] params = allParam.split(",");
		ArrayAdapter<String> arrayAdapter =
			new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, params); 
		// Keep only the 10 most recent accounts and rewrite the stored history
		if (params.length > 10) {
			String[] pa = new String[10];
			System.arraycopy(params, 0, pa, 0, 10);
			arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, pa);		
			clearHistory();
			// Saving runs from the oldest of the kept ten to the newest, because
			// saveAccountHistory prepends. pa[0] ends up first again, so the stored order is
			// unchanged.
			for (int i = pa.length - 1; i >= 0; i--) {
				saveAccountHistory(pa[i]);
			}
		}
    	param.setAdapter(arrayAdapter);    	  	
        // The history is read again at focus time, so the drop-down opens only when stored history
        // exists at that moment.
        param.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				AutoCompleteTextView view = (AutoCompleteTextView) v;
				SharedPreferences settings  = getSharedPreferences("SETTINGS", 0);
				String allParam = settings.getString("history", "");
				if (allParam.length() > 0) {
					if (hasFocus) {
						view.showDropDown();						
					} 
				}
			}
         });
	}
    
    /**
     * Called only from apply after the port check, so the Integer.parseInt on the port below gets
     * a value from 1 to 65535.
     */
    private void setSharedPreferences() {
        SharedPreferences.Editor editor = getSharedPreferences("SETTINGS", 0).edit();

        try {
            editor.putString("ACCOUNT", CommonFun.AESEncode(mEdtAccount.getText().toString(), FM.ENCRYPTION_KEY));
            editor.putString("PASSWORD", CommonFun.AESEncode(mEdtPassword.getText().toString(), FM.ENCRYPTION_KEY));
        } catch (Exception e) {
                e.printStackTrace();
        }
        editor.putString("ENCRYPT", "1");
        editor.putString("DOMAIN", mEdtDomain.getText().toString());
        editor.putString("PORT", mEdtPort.getText().toString());
        // For an ArrayAdapter the item id equals the position, so the stored "0", "1" and so on
        // match the setSelection calls in getSharedPreferences().
        editor.putString("BG", String.valueOf(mSpinBG.getSelectedItemId()));
        editor.putString("LANG", String.valueOf(mSpinLang.getSelectedItemId()));
        
        editor.commit();
        
        SharedPreferences.Editor editorLoginInfo = getApplicationContext().getSharedPreferences("LOGIN_INFO", 0).edit();        
        try { 
            // The second account goes into the drop-down history in plain text before it is
            // encoded for storage.
            saveAccountHistory(mEdtMydlinkAccount.getText().toString());
            editorLoginInfo.putString("ACCOUNT", CommonFun.AESEncode(mEdtMydlinkAccount.getText().toString(), FM.ENCRYPTION_KEY));
            editorLoginInfo.putString("PASSWORD", CommonFun.AESEncode(mEdtMydlinkPassword.getText().toString(), FM.ENCRYPTION_KEY));
        } catch (Exception e) {
            e.printStackTrace();
        }
        editorLoginInfo.putString("ENCRYPT", "1");
        editorLoginInfo.putString("REMEMBER", "1");        
        editorLoginInfo.commit(); 
        
        // SettingInfo receives the plain-text values, not the encoded ones written to the
        // preferences.
        SettingInfo settingInfo = FM.getInstance().getSettingInfo();
        settingInfo.setId(mEdtAccount.getText().toString());
        settingInfo.setPwd(mEdtPassword.getText().toString());
        settingInfo.setIp(mEdtDomain.getText().toString());
        settingInfo.setPort(Integer.parseInt(mEdtPort.getText().toString()));
        settingInfo.setMydlinkAccount(mEdtMydlinkAccount.getText().toString());
        settingInfo.setMydlinkPwd(mEdtMydlinkPassword.getText().toString());
        // Background item 0 turns background mode on; any other item turns it off.
        if(mSpinBG.getSelectedItemId()==0) {
            settingInfo.setBackgroundMode(true);
        } 
        else {
            settingInfo.setBackgroundMode(false);
        }             
        settingInfo.setLang((int)mSpinLang.getSelectedItemId());
        FM.getInstance().setSettingInfo(settingInfo);

    }
    
    /**
     * Stored values are decoded only when that file's ENCRYPT is "1". The default account "admin"
     * and an empty password are not decoded. If decoding fails, the stored text is shown as it is.
     */
    private void getSharedPreferences(){
    	  SharedPreferences mPreference = getSharedPreferences("SETTINGS", 0);       	        
    	  final String encryption = mPreference.getString("ENCRYPT", "");
    	  String tmpID = mPreference.getString("ACCOUNT", "admin");
    	  if(!tmpID.equals("admin")){
    		  if(encryption.equals("1")){     			  
    			 try {
					tmpID = CommonFun.AESDecode(tmpID, FM.ENCRYPTION_KEY);
				} catch (Exception e) {
					e.printStackTrace();
				}
    		  }
    	  }
    	  
    	  String tmpPwd = mPreference.getString("PASSWORD", "");
    	  if(!tmpPwd.equals("")){
    		  if(encryption.equals("1")){ 
    			 try {
					tmpPwd = CommonFun.AESDecode(tmpPwd, FM.ENCRYPTION_KEY);
				} catch (Exception e) {
					e.printStackTrace();
				}
    		  }
    	  }
    	  mEdtAccount.setText(tmpID);
          mEdtPassword.setText(tmpPwd);
          mEdtDomain.setText(mPreference.getString("DOMAIN", "example.dlinkddns.com"));
          mEdtPort.setText(mPreference.getString("PORT", "8181")); 
          // BG and LANG hold item ids written as strings by setSharedPreferences, so they parse
          // back to spinner positions.
          mSpinBG.setSelection(Integer.parseInt(mPreference.getString("BG", "0"))); 
          mSpinLang.setSelection(Integer.parseInt(mPreference.getString("LANG", "0")));
          
          // LOGIN_INFO has its own ENCRYPT flag, checked apart from the one in SETTINGS.
          SharedPreferences lLoginInfo = getSharedPreferences("LOGIN_INFO", 0);
          final String loginEncryption = lLoginInfo.getString("ENCRYPT", "");
          String tmpInfo = lLoginInfo.getString("ACCOUNT", "");
          if(!tmpInfo.equals("")){
        	  if(loginEncryption.equals("1")){
        		  try {
					tmpInfo = CommonFun.AESDecode(tmpInfo, FM.ENCRYPTION_KEY);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
          }
          String tmpInfo2 = lLoginInfo.getString("PASSWORD", "");
          if(!tmpInfo2.equals("")){
        	  if(loginEncryption.equals("1")){
        		  try {
        			  tmpInfo2 = CommonFun.AESDecode(tmpInfo2, FM.ENCRYPTION_KEY);
				} catch (Exception e) {
					e.printStackTrace();
				}
			  }
          }
          mEdtMydlinkAccount.setText(tmpInfo);
          mEdtMydlinkPassword.setText(tmpInfo2); 
    }
    
    @Override    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // Back behaves like the cancel button, except that the keyboard is not hidden first.
        case KeyEvent.KEYCODE_BACK:
            Intent intent = new Intent();
            intent.putExtra("retry", 1);
            setResult(RESULT_CANCELED, intent);
            finish();
            return true;
        case KeyEvent.KEYCODE_HOME:
        	// Returning true consumes the home key here instead of passing it to the superclass.
        	return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }
    
    public void onBackPressed() {
        super.onBackPressed();
    }
}
