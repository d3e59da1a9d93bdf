/*
 * Camera kinds, stored per device through BaseDevice.set_camera_type.
 */
package com.drarano.framework.protocol.entity;

public enum CameraType {

	APPRO,
	NIPCA,
	ALPHA,
	DCS940L,
	UNKNOWN;
}
