/*
 * Names the pan, tilt, zoom and focus commands as string constants and lists the nine move
 * directions in an enum. The strings and the enum stand apart, and nothing here maps one to the
 * other.
 */
package com.drarano.framework.protocol.nusp;

public class PtzCmd {

	public static final String DOWNLEFT = "DownLeft";
	public static final String DOWNRIGHT = "DownRight";
	public static final String FOCUSFAR = "FocusFar";
	public static final String FOCUSNEAR = "FocusNear";
	public static final String FOCUSSTOP = "FocusStop";
	public static final String HOME = "Home";
	public static final String PANLEFT = "PanLeft";
	public static final String PANRIGHT = "PanRight";
	public static final String PANSTOP = "PanStop";
	public static final String TILTDOWN = "TiltDown";
	public static final String TILTPANSTOP = "TiltPanStop";
	public static final String TILTSTOP = "TiltStop";
	public static final String TILTUP = "TiltUp";
	public static final String UPLEFT = "UpLeft";
	public static final String UPRIGHT = "UpRight";
	public static final String ZOOMSTOP = "ZoomStop";
	public static final String ZOOMTELE = "ZoomTele";
	public static final String ZOOMWIDE = "ZoomWide";
	public static final String AUTOFOCUS = "AutoFocus";

	/**
	 * The values form a three-by-three grid read row by row, so ordinal / 3 gives the row and
	 * ordinal % 3 gives the column; HOME, at ordinal 4, is the centre.
	 */
	public enum PTZAction {
		UPLEFT, 
		UP, 
		UPRIGHT, 
		LEFT, 
		HOME, 
		RIGHT, 
		DOWNLEFT, 
		DOWN, 
		DOWNRIGHT, 
	};

}
