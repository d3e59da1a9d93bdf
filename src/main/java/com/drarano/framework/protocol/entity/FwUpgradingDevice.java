/*
 * Carries the upgrade state of one device: its MAC, number and model, plus the current step and
 * progress. Steps use the STEP_ codes 1 to 5. step starts at 0, which matches none of them, until
 * setStep is called. The strings start empty rather than null.
 */
package com.drarano.framework.protocol.entity;

public class FwUpgradingDevice{
	public static int STEP_DOWNLOAD = 1;
	public static int STEP_START_UPGRADE = 2;
	public static int STEP_UPGRADE_DONE = 3;
	public static int STEP_INSTALL = 4;
	public static int STEP_FAIL = 5;

	private String mac = "";
	private int mydlinkno;
	private String devModel = "";
	private int progress = 0;
	private int step = 0;

	public String getMac() {
		return mac;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public int getMydlinkno() {
		return mydlinkno;
	}
	public void setMydlinkno(int mydlinkno) {
		this.mydlinkno = mydlinkno;
	}
	public String getDeviceModel() {
		return devModel;
	}
	public void setDeviceModel(String devModel) {
		this.devModel = devModel;
	}
	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}
	public int getStep() {
		return step;
	}
	public void setStep(int step) {
		this.step = step;
	}
}
