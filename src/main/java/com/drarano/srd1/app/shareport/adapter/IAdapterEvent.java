/*
 * Callback contract adapters use to report favorite taps and check box changes.
 */
package com.drarano.srd1.app.shareport.adapter;

public interface IAdapterEvent {
	public void onFavoriteBtnChecked(String info, int position, String fileName, String path );
	public void onCheckBoxChange(int position, String fileName, String last, boolean userCheck, int chkCnt);
}
