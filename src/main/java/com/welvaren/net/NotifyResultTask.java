/*
 * Holds a result state and a config item and, when run, hands both to the downloader's progress
 * listener, skipping the call if the listener is null.
 */
package com.welvaren.net;

/**
 * 在主线程把结果交给调用方
 */
public class NotifyResultTask implements Runnable {
	private final PluginDownloader downloader;
	private final int state;
	private final PluginConfigItem item;

	public NotifyResultTask(PluginDownloader downloader, int state, PluginConfigItem item) {
		this.downloader = downloader;
		this.state = state;
		this.item = item;
	}

	@Override
	public void run() {
		if (null != downloader.progressListener) {
			downloader.progressListener.onResult(state, item);
		}
	}
}
