/*
 * Names the pan, tilt, zoom and focus commands as fixed string values that are passed around as
 * actions. Each kind of motion has its own stop value, and TiltPanStop halts pan and tilt
 * together.
 */
package com.drarano.mydlink.util;

// PTZ 相关action
public class NVRPTZAction {
	/**
	 * The diagonal moves combine a tilt and a pan direction, so stopping them may need both
	 * TiltStop and PanStop, or TiltPanStop.
	 */
	public static final String UPLEFT="UpLeft"; //上左移动
    public static final String UPRIGHT="UpRight"; //上右移动
    public static final String DOWNLEFT="DownLeft"; //下左移动
    public static final String DOWNRIGHT="DownRight"; //下右移动
    public static final String TILTSTOP="TiltStop"; //上下移动停止
    public static final String PANSTOP="PanStop"; //左右移动停止
    public static final String TILTUP="TiltUp"; //上移动
    public static final String TILTDOWN="TiltDown"; //下移动
    public static final String PANLEFT="PanLeft"; //左移动
    public static final String PANRIGHT="PanRight"; //右移动
    public static final String AUTOFOCUS="AutoFocus"; //自动聚焦
    public static final String FOCUSNEAR="FocusNear"; //拉近焦距
    public static final String FOCUSFAR="FocusFar"; //拉远焦距
    public static final String FOCUSSTOP="FocusStop"; //焦距调节停止
    public static final String ZOOMWIDE="ZoomWide"; //广角
    public static final String ZOOMTELE="ZoomTele"; //长焦
    public static final String ZOOMSTOP="ZoomStop"; //焦距缩放调节停止
    public static final String HOME="Home"; //HOME
    public static final String TILTPANSTOP="TiltPanStop"; //各个方向移动同时停止
}
