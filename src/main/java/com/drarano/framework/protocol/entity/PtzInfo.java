/*
 * Holds pan and tilt limits, the current pan and tilt position and a list of presets for one
 * device.
 */
package com.drarano.framework.protocol.entity;

import java.util.ArrayList;
import java.util.List;

public class PtzInfo {
	public static final int PTZ_INFO_INIT_STATE = -1;
	private int panMax;
	private int panMin;
	private int tiltMax;
	private int tiltMin;
	private int pan;
	private int tilt;	
	private List<PtzPreset> presets = new ArrayList<PtzPreset>();
	
	/**
	 * All six values start at PTZ_INFO_INIT_STATE (-1) and keep it until their setters run, so
	 * callers can test for -1 to see whether a value has been set.
	 */
	public PtzInfo() {
		panMax = PTZ_INFO_INIT_STATE;
		panMin = PTZ_INFO_INIT_STATE;
		tiltMax = PTZ_INFO_INIT_STATE;
		tiltMin = PTZ_INFO_INIT_STATE;
		pan = PTZ_INFO_INIT_STATE;
		tilt = PTZ_INFO_INIT_STATE;
	}
	public int getPanMax() {
		return panMax;
	}
	public void setPanMax(int panMax) {
		this.panMax = panMax;
	}
	public int getPanMin() {
		return panMin;
	}
	public void setPanMin(int panMin) {
		this.panMin = panMin;
	}
	public int getTiltMax() {
		return tiltMax;
	}
	public void setTiltMax(int tiltMax) {
		this.tiltMax = tiltMax;
	}
	public int getTiltMin() {
		return tiltMin;
	}
	public void setTiltMin(int tiltMin) {
		this.tiltMin = tiltMin;
	}
	public int getPan() {
		return pan;
	}
	public void setPan(int pan) {
		this.pan = pan;
	}
	public int getTilt() {
		return tilt;
	}
	public void setTilt(int tilt) {
		this.tilt = tilt;
	}
	/**
	 * Returns the live list. With no add method here, callers add presets through it, and
	 * clearPresets empties this same list.
	 */
	public List<PtzPreset> getPresets() {
		return presets;
	}
	public void clearPresets() {
		this.presets.clear();
	}
	
	

}
