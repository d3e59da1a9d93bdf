/*
 * Event codes that NvrCtrl passes to NvrListener.onEvent. They come in success and failure pairs
 * for login, device query, describe, setup, play and PTZ, plus a code for an online-state result
 * and one for an unsupported server.
 */
package com.drarano.framework.protocol.nusp;

public class NvrErrorCode {

    public static final int NVR_LOGIN_SUCCESS = 1;

    public static final int NVR_LOGIN_FAIL = 2;

    public static final int NVR_QUERYDEVICE_SUCCESS = 3;

    public static final int NVR_QUERYDEVICE_FAIL = 4;

    public static final int NVR_QUERYDEVICE_ONLINE = 5;

    public static final int NVR_DESCRIBE_SUCCESS = 6;

    public static final int NVR_DESCRIBE_FAIL = 7;

    public static final int NVR_SETUP_SUCCESS = 8;

    public static final int NVR_SETUP_FAIL = 9;

    public static final int NVR_PLAY_SUCCESS = 10;

    public static final int NVR_PLAY_FAIL = 11;

    public static final int NVR_PTZ_SUCCESS = 12;

    public static final int NVR_PTZ_FAIL = 13;

    public static final int NVR_NOT_SUPPORT = 100;


}
