/*
 * Mutable holder for one named preset position, filled through the setters; pan and tilt stay 0
 * until set.
 */
package com.drarano.framework.protocol.entity;

/**
 * One stored pan/tilt position, read from a "name=pan,tilt" line of the camera's preset list.
 */
public class PtzPreset {
	private String presetName;
	private int pan;
	private int tilt;

	public PtzPreset() {
	}
	public void setPresetName(String presetName) {
		this.presetName = presetName;
	}
	public void setPan(int pan) {
		this.pan = pan;
	}
	public void setTilt(int tilt) {
		this.tilt = tilt;
	}
}
