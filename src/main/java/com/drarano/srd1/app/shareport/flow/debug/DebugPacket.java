/*
 * Carries one debug line (header, text, level) to the debug list; obtainPacket overwrites this
 * instance's fields and returns it, with NORMAL as the default level.
 */
package com.drarano.srd1.app.shareport.flow.debug;

public class DebugPacket {
	public String header;
	public String description;
	public LEVEL level;
	public DebugPacket obtainPacket(String header, String description, LEVEL level)
	{
		this.header = header;
		this.description = description;
		this.level = level;
		return this;
	}
	public DebugPacket obtainPacket(String header, String description)
	{
		return obtainPacket(header, description, LEVEL.NORMAL);
	}
	public enum LEVEL{
		NORMAL,
		INFO,
		WRAN,
		ERROR
	}
	public enum Msg{
		ADD_MSG,
		CLEAR_MSG
	}
}
