/*
 * A timer task that, when run on the timer's thread, posts a slow-loading notice through the
 * downloader's main-thread handler.
 */
package com.welvaren.net;

import java.util.TimerTask;

/**
 * 10 秒仍无结果时提示，检查继续进行，由连接超时结束
 */
public class ConfigTimeoutTask extends TimerTask {
	private final PluginDownloader downloader;

	public ConfigTimeoutTask(PluginDownloader downloader) {
		this.downloader = downloader;
	}

	@Override
	public void run() {
		downloader.handler.obtainMessage(0, "加载时间较长，请检查网络…").sendToTarget();
	}
}
