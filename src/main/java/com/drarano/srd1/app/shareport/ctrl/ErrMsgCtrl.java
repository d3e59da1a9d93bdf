/*
 * Maps numeric error codes to localized messages and shows each one either as a modal alert dialog
 * or as a short toast. outputMsg may first drop error 9002 while relay-mode music is playing. It
 * then sets the app resources to the device locale or to US English, as the language setting says.
 * Next it swaps the message for the code's string resource, adds the code, and shows the result.
 * Only one dialog is tracked in static state, and each new one dismisses the last through close.
 */
package com.drarano.srd1.app.shareport.ctrl;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.app.shareport.page.MusicPage;

import java.util.Locale;

public class ErrMsgCtrl {
	/**
	 * Singleton instance; getInstance replaces mContext on each call, but outputMsg uses the
	 * context passed to it.
	 */
	static ErrMsgCtrl mThis;
	static AlertDialog.Builder mBuilder;
	static AlertDialog mAlertDlg;
	static Context mContext;
	static OnClickListener mBtnOkListener;
	
	// private
    private ErrMsgCtrl() {
    }
    
	public static ErrMsgCtrl getInstance(Context context) {
        if (mThis == null) {
            mThis = new ErrMsgCtrl();
        }
        mContext = context;
        return mThis;
    }
	
	/**
	 * Dismisses the tracked dialog if it is showing, and swallows any exception that dismiss
	 * throws.
	 */
	public static void close() {
		try {
			if (mAlertDlg != null && mAlertDlg.isShowing() == true) {
				mAlertDlg.dismiss();
			}
		} catch (Exception e)  {
        	
        }
	}

	/**
	 * err 0 keeps the caller's msg and adds no code. With bVisible false the dialog is built and
	 * tracked but not shown. title must not be null, because equals is called on it.
	 */
	@SuppressLint("NewApi")
	public void outputMsg(Context context, int err, String title, 
			String msg, boolean bVisible, 
			boolean bDialog, OnClickListener listener) {
		// In relay mode, error 9002 is dropped while the music service's player is playing.
		if (FM.getLinkState() == FM.MODE_RELAY && err == 9002 && 
				MusicPage.mMusicService != null) {
			MediaPlayer inst = MusicPage.mMusicService.getPlayerHandle();
			if (inst != null && inst.isPlaying() == true) {
				return;
			}
		}
		
		Resources res = context.getResources();
		// A language value of 0 follows the device locale, and any other value forces US English.
		// updateConfiguration changes the shared Resources, so later lookups elsewhere use the
		// same locale.
		if (FM.getInstance().getSettingInfo().getLang() == 0) {
	        Configuration conf = new Configuration(); 
	        conf.locale = Locale.getDefault(); 
	        res.updateConfiguration(conf, res.getDisplayMetrics());
		} else {
	        Configuration conf = new Configuration(); 
	        conf.locale = Locale.US; 
	        res.updateConfiguration(conf, res.getDisplayMetrics());
		}
		
		// Each known code replaces the caller's msg with its string resource in the locale chosen
		// above.
		switch (err) {
		case 0:
			break;

		case 5001:
			msg = context.getResources().getString(R.string.err5001);
			break;
		case 5002:
			msg = context.getResources().getString(R.string.err5002);
			break;
		case 5003:
			msg = context.getResources().getString(R.string.err5003);
			break;
		case 5004:
			msg = context.getResources().getString(R.string.err5004);
			break;
		case 5005:
			msg = context.getResources().getString(R.string.err5005);
			break;
		case 5006:
			msg = context.getResources().getString(R.string.err5006);
			break;
		case 5007:
			msg = context.getResources().getString(R.string.err5007);
			break;
		case 5008:
			msg = context.getResources().getString(R.string.err5008);
			break;
		case 5009:
			msg = context.getResources().getString(R.string.err5009);
			break;
		case 5010:
			msg = context.getResources().getString(R.string.err5010);
			break;
		case 5011:
			msg = context.getResources().getString(R.string.err5011);
			break;

		case 5101:
			msg = context.getResources().getString(R.string.err5101);
			break;
			
		case 5102:
			msg = context.getResources().getString(R.string.err5102);
			break;
			
		case 5103:
			msg = context.getResources().getString(R.string.err5103);
			break;
			
		case 5104:
			msg = context.getResources().getString(R.string.err5104);
			break;
			
		case 5105:
			msg = context.getResources().getString(R.string.err5105);
			break;
			
		case 5106:
			msg = context.getResources().getString(R.string.err5106);
			break;
			
		case 9001:
			msg = context.getResources().getString(R.string.err9001);
			break;
		case 9002:
			msg = context.getResources().getString(R.string.err9002);
			break;
		case 9003:
			msg = context.getResources().getString(R.string.err9003);
			break;
		case 9004:
			msg = context.getResources().getString(R.string.err9004);
			break;

		case 9005:
			msg = context.getResources().getString(R.string.err9005);
			break;
		case 9006:
			msg = context.getResources().getString(R.string.err9006);
			break;
		case 9007:
			msg = context.getResources().getString(R.string.err9007);
			break;
		case 9008:
			msg = context.getResources().getString(R.string.err9008);
			break;
		case 9009:
			msg = context.getResources().getString(R.string.err9009);
			break;
		case 9010:
			msg = context.getResources().getString(R.string.err9010);
			break;

		case 9101:
			msg = context.getResources().getString(R.string.err9101);
			break;
		case 9102:
			msg = context.getResources().getString(R.string.err9102);
			break;
			
    	// An unknown code shows fixed English text, and err is reset to 0 so no code suffix is
    	// added.
    	default:
			msg = "Error code not define";
			err = 0;
			break;
    	}
		
		// For example, err 5003 yields the err5003 string followed by " [5003]".
		if (err != 0) {
			msg += " [" + err + "]";
		}

		if (bDialog == true) {
			close();

			// Build.VERSION.SDK holds the API level as a string; below level 11 the builder is
			// created without a theme.
			if(Integer.parseInt(Build.VERSION.SDK)<11){ 
				mBuilder =  new AlertDialog.Builder(context);
			} else { 
				mBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
			}

			// An empty title shows neither the warning icon nor a title.
			if (!title.equals("")) {
				mBuilder.setIcon(R.drawable.warning_icon48);
				mBuilder.setTitle(title);
			}
			// The dialog cannot be cancelled, so only the OK button closes it.
			mBuilder.setMessage(msg)
			       .setCancelable(false)
			       .setPositiveButton(context.getResources().getString(R.string.ok), 
			    		   new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // The listener is called with a null View.
			        	   if (listener != null) {
					    	   mBtnOkListener = listener;
							   mBtnOkListener.onClick(null);
			        	   }
			           }
			       });
			mAlertDlg = mBuilder.create();
			if (bVisible == true) { 
				mAlertDlg.show();
			}
		} else {
			if (bVisible == true) { 
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		}
	}

}
