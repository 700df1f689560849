/*
 * Callbacks for download progress in percent, a final result, or an error.
 */
package com.welvaren.net;

/**
 * 下载进度与结果回调，均在主线程调用
 */
public interface ProgressListener {
	void onProgress(int percent);

	void onResult(int state, PluginConfigItem item);

	void onError(int errCode, String msg, boolean canRetry);
}
