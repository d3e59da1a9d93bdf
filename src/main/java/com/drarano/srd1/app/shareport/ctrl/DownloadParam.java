/*
 * Value object: the constructor sets all four fields, the class exposes only getters, and the path
 * is kept exactly as passed.
 */
package com.drarano.srd1.app.shareport.ctrl;

/**
 * One queued favourite download: the transfer id, the volume, the encoded remote file path and the
 * file name.
 */
public class DownloadParam {
	int id;
	String volumId;
	String path;
	String name;

	public DownloadParam(int id, String volid, String path, String name) {
		this.id = id;
		this.volumId = volid;
		this.path = path;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getVolumId() {
		return volumId;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}
}
