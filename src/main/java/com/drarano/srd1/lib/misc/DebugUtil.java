/*
 * Writes msg to the debug log only when flag is true; String.valueOf logs a null msg as "null".
 */
package com.drarano.srd1.lib.misc;

import android.util.Log;

/**
 * Debug log sink; a message is written to the log when its flag is set.
 */
public class DebugUtil {
	public static void writeLog(String msg, boolean flag) {
		if (flag)
			Log.d("DebugUtil", String.valueOf(msg));
	}
}
