/*
 * Logs any reported throwable, with its stack trace, at error level.
 */
package com.welvaren.net;

import android.util.Log;

/**
 * 异常上报：本项目没有崩溃收集服务器，只写日志
 */
public class ErrorReporter {
	public static void report(Throwable e) {
		Log.e(Welvaren.TAG, "error", e);
	}
}
