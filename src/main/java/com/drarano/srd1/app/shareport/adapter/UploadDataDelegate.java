/*
 * Callbacks for the upload list: cancel by path id, and a progress query.
 */
package com.drarano.srd1.app.shareport.adapter;

public interface UploadDataDelegate
{
	public void doCancel(int filePathId);
	public int getProgress();
}
