/*
 * Shows a legal text read from a raw resource chosen by FM.getLegalID(): 1 selects the terms of
 * use and 2 the privacy policy.
 */
package com.drarano.srd1.app.shareport.page;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.R;

import java.io.InputStream;

public class LegalPage extends Activity {

	/**
	 * The default of 1 is replaced in onCreate before any content is read.
	 */
	int mLegalID = 1;//TERMS_OF_USE_ID
	TextView mTxtContent;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.empty_view);
		mTxtContent = (TextView) findViewById(R.id.textViewContent);				
		mLegalID = FM.getLegalID();
		read_content_txt();
		
		super.onCreate(savedInstanceState);	
	}
	
	void read_content_txt() {
		
		try {
			
    		Resources r = this.getResources();    		
    		InputStream is = null;
    		// Any ID other than 1 or 2 leaves the stream null, and an error text is shown instead.
    		if(mLegalID==1)		is = r.openRawResource(R.raw.terms_of_use);
    		else if(mLegalID==2)		is = r.openRawResource(R.raw.privacy_policy);
    		  		
    		
			if(is != null) {
				// The buffer is sized by is.available() and filled by a single read, and the bytes
				// are decoded with the platform default charset.
				byte[] b = new byte[is.available()];
				is.read(b);
				mTxtContent.setText(new String(b));
			} else {
				mTxtContent.setText("Error: can't found txt file.");
			}
			
		} catch(Exception e) {
			mTxtContent.setText("Error: can't show content.");
		}
			
	}
	
}
