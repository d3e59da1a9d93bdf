/*
 * Splash screen that shows the welcome layout with a portrait or landscape background and closes
 * itself after five seconds. The background is chosen at creation and again on each configuration
 * change.
 */
package com.drarano.srd1.app.shareport.page;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.drarano.srd1.app.shareport.R;

public class WelcomePage extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_page);
		
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setWelcomeBackground(Configuration.ORIENTATION_PORTRAIT);	
		}
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.setWelcomeBackground(Configuration.ORIENTATION_LANDSCAPE);	
		}
				
		// Waits 5000 ms off the UI thread; if the sleep is interrupted, the error is printed and
		// the page still closes.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(5000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				closeWelcome();
			}
		});
		thread.start();

	}
	
	private void closeWelcome() {
		// finish is posted to the UI thread because closeWelcome is called from the timer thread.
		this.runOnUiThread(new Runnable() {
			public void run() {
				try {
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setWelcomeBackground(Configuration.ORIENTATION_PORTRAIT);
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.setWelcomeBackground(Configuration.ORIENTATION_LANDSCAPE);
		}
	}
	
	/**
	 * Orientation values other than portrait or landscape leave the current background unchanged.
	 */
	private void setWelcomeBackground(int ori){
		RelativeLayout welcomeLayout = (RelativeLayout) super.findViewById(R.id.layout_welcome);
		
		if(ori == Configuration.ORIENTATION_PORTRAIT){	
			welcomeLayout.setBackgroundResource(R.drawable.shareport_portrait);
		}
		else if(ori == Configuration.ORIENTATION_LANDSCAPE){
			welcomeLayout.setBackgroundResource(R.drawable.shareport_landscape);
		}
	}
}
