/*
 * Shows each posted message's obj as a short toast on the main thread, so timer and worker threads
 * can raise notices; messages without an obj are ignored.
 */
package com.welvaren.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/**
 * 主线程 Handler：把消息的 obj 以 Toast 显示
 */
public class ProgressHandler extends Handler {
	private final PluginDownloader downloader;

	public ProgressHandler(PluginDownloader downloader) {
		super(Looper.getMainLooper());
		this.downloader = downloader;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.obj != null) {
			Toast.makeText(downloader.context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
		}
	}
}
