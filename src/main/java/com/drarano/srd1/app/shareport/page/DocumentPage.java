/*
 * A FlowPage that lists entries of type "document". init applies the language, calls
 * showList(false) and sets the title. The first adapter is the default one, and folder creation
 * does nothing.
 */
package com.drarano.srd1.app.shareport.page;

import android.os.Bundle;
import android.widget.ListAdapter;

import com.drarano.srd1.app.shareport.R;

public class DocumentPage extends FlowPage {
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
	}
	@Override
	protected ListAdapter getFirstAdapter() {
		return mDefaultAdapter;
	}

	@Override
	protected void init() {
		super.init();

		initLang();
		
		showList(false);

		mTitle.setText(getResources().getString(R.string.document));

	}

	@Override
	void doCreateFolder() {

	}
	@Override
	protected String getFilterType() {
		return "document";
	}
	
}
