/*
 * A single eagerly created instance logs each event and its value as one info line under the
 * shared tag.
 */
package com.welvaren.net;

import android.util.Log;

/**
 * 统计上报：本项目没有统计服务器，只写日志
 */
public class StatsReporter {
	private static final StatsReporter INSTANCE = new StatsReporter();

	public static StatsReporter getInstance() {
		return INSTANCE;
	}

	public void report(String event, String value) {
		Log.i(Welvaren.TAG, "stats " + event + " " + value);
	}
}
