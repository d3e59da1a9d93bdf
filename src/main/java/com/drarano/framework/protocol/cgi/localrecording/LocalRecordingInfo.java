/*
 * Holds one command outcome: a success flag, a command index and name, and a data map. The
 * constructor fills the map with a shallow copy of the given map, or an empty one for null.
 */
package com.drarano.framework.protocol.cgi.localrecording;

import java.util.HashMap;

public class LocalRecordingInfo {
	public boolean result;
	public HashMap<String, Object> data;
	public int cmdIndex;
	public String command;

	public LocalRecordingInfo(boolean result, int cmdIndex, String command,
			HashMap<String, Object> obj) {
		this.result = result;
		this.cmdIndex = cmdIndex;
		this.command = command;
		if (obj != null)
			this.data = new HashMap<String, Object>(obj);
		else
			this.data = new HashMap<String, Object>();
	}
}
