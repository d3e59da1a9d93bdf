/*
 * Lists movie files: it reuses the parent's init, loads the list with the "movie" filter and sets
 * the film title.
 */
package com.drarano.srd1.app.shareport.page;

import android.os.Bundle;
import android.widget.ListAdapter;

import com.drarano.srd1.app.shareport.R;

public class FilmPage extends FlowPage {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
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
		
		mTitle.setText(getResources().getString(R.string.film));		
		
	}	
		
	/**
	 * Left empty so that folder creation does nothing on this page.
	 */
	@Override
	void doCreateFolder() {
		
	}
	
	
	@Override
	protected String getFilterType() {
		return "movie";
	}
	
}
