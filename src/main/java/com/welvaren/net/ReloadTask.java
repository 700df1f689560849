/*
 * An error task fixed to the network-connect code with retry allowed.
 */
package com.welvaren.net;

/**
 * 下载失败且网络不可用时，告诉调用方检查网络后重新加载
 */
public class ReloadTask extends NotifyErrorTask {
	public ReloadTask(PluginDownloader downloader) {
		super(downloader, PluginDownloader.ERR_NETWORK_CONNECT, "检查网络连接错误", true);
	}
}
