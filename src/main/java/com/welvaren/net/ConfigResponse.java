package com.welvaren.net;

import java.util.List;

/**
 * 配置接口的结果。items 在请求或解析失败时为 null；networkState 为 -1 表示未授权网络
 */
public class ConfigResponse {
	public List<PluginConfigItem> items;
	public int code;
	public String message;
	public int networkState;
}
