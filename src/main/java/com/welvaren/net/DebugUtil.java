/*
 * Writes verbose or debug log lines only while the static DEBUG switch is on; otherwise each call
 * does nothing.
 */
package com.welvaren.net;

import android.util.Log;

/**
 * 调试输出，仅在 DEBUG 打开时写日志
 */
public class DebugUtil {
	public static boolean DEBUG = false;

	public static void dev(String tag, String msg) {
		if (DEBUG) {
			Log.v(tag, msg);
		}
	}

	public static void debug(String tag, String msg) {
		if (DEBUG) {
			Log.d(tag, msg);
		}
	}
}
