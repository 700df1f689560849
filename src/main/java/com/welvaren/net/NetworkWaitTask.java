/*
 * A runnable that posts the waiting-for-network notice to the downloader's main-thread handler,
 * which shows it as a toast.
 */
package com.welvaren.net;

/**
 * 没有网络时提示一次，检查会等到网络恢复
 */
public class NetworkWaitTask implements Runnable {
	private final PluginDownloader downloader;

	public NetworkWaitTask(PluginDownloader downloader) {
		this.downloader = downloader;
	}

	@Override
	public void run() {
		downloader.handler.obtainMessage(0, "网络不可用，等待网络连接…").sendToTarget();
	}
}
