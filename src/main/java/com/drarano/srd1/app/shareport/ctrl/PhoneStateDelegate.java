/*
 * Callback through which PhoneReceiver reports call-state changes as strings.
 */
package com.drarano.srd1.app.shareport.ctrl;

public interface PhoneStateDelegate {
	public abstract void phoneStateChanged(String state);
}
