/*
 * The static setScreen does the work on whatever activity it is given, and setHelpScreen is an
 * instance entry to the same step, so every page is fitted the same way.
 */
package com.drarano.srd1.app.shareport.ctrl;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the help page: fits a page's window to the whole screen after its layout is set, so the
 * login and help pictures fill the display in either orientation.
 */
public class CustomScreen extends Activity {

	public static void setScreen(Activity activity) {
		Window window = activity.getWindow();
		// The mask equals the flag, so only the fullscreen bit changes, which hides the status
		// bar.
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Fills the parent in both directions instead of keeping the layout's own size.
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public void setHelpScreen(Activity activity) {
		setScreen(activity);
	}
}
