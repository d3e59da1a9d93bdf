/*
 * Defines the two enums used by NvrClipStatus, each constant carrying an explicit int code that
 * getValue returns.
 */
package com.drarano.framework.protocol.openapi.data;

public class NvrData {
	public enum ClipStatus {
		/**
		 * The codes differ from ordinal(): failed has ordinal 2 but value -1, so code that stores
		 * or compares codes must use getValue.
		 */
		inProgress(0), done(1), failed(-1);
		private final int value;

		ClipStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	public enum ClipGenType {
		standrad(0), timelapse(1);
		private final int value;

		ClipGenType(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}
}
