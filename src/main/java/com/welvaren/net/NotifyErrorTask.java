/*
 * Carries an error code, message and retry flag and, when run, passes them to the downloader's
 * progress listener; nothing happens if no listener is set.
 */
package com.welvaren.net;

/**
 * 在主线程把错误交给调用方
 */
public class NotifyErrorTask implements Runnable {
	private final PluginDownloader downloader;
	private final int errCode;
	private final String msg;
	private final boolean canRetry;

	public NotifyErrorTask(PluginDownloader downloader, int errCode, String msg, boolean canRetry) {
		this.downloader = downloader;
		this.errCode = errCode;
		this.msg = msg;
		this.canRetry = canRetry;
	}

	@Override
	public void run() {
		if (null != downloader.progressListener) {
			downloader.progressListener.onError(errCode, msg, canRetry);
		}
	}
}
