/*
 * Describes one file to transfer. The caller's list and a transfer task's queue hold the same
 * instance, not a copy, so later changes to the object show in both.
 */
package com.drarano.srd1.lib.protocol.drws.data;

/**
 * One transfer item. remotePath is the encoded file path for a download or favourite, and the
 * encoded target folder for an upload.
 */
public class DrwsFilePath {
	/**
	 * Key of progress, completion and cancel callbacks; two queued items with the same id would
	 * share one entry in the task's item map.
	 */
	int id;
	String fileName;
	String localPath;
	String remotePath;
	String volid;
	String size;
	boolean finish;

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}

	public String getVolid() {
		return volid;
	}

	public void setVolid(String volid) {
		this.volid = volid;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public boolean isFinish() {
		return finish;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}
}
