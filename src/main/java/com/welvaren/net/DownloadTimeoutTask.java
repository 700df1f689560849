/*
 * A timer task whose run posts a slow-network notice to the downloader's handler, which shows it
 * as a toast.
 */
package com.welvaren.net;

import java.util.TimerTask;

/**
 * 4 秒仍无结果时提示，检查继续进行
 */
public class DownloadTimeoutTask extends TimerTask {
	private final PluginDownloader downloader;

	public DownloadTimeoutTask(PluginDownloader downloader) {
		this.downloader = downloader;
	}

	@Override
	public void run() {
		downloader.handler.obtainMessage(0, "网络较慢，请稍候…").sendToTarget();
	}
}
