/*
 * Declares one callback, appendDebugInfo, that passes a string of debug text to a listener.
 */
package com.drarano.mydlink.controller;

public interface IDebugListener {
	public void appendDebugInfo(String szInfo);
}
