/*
 * One plugin entry parsed from the config JSON; every field is set once in the constructor and is
 * only read afterwards.
 */
package com.welvaren.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置接口返回的一个插件条目
 */
public class PluginConfigItem {
	private final String name;
	private final String status;
	private final String fileName;
	private final String md5;
	private final String sign;
	private final String url;

	PluginConfigItem(JSONObject json) throws JSONException {
		// A missing name throws JSONException, which requestConfig catches, so the whole item list
		// stays null.
		name = json.getString("name");
		// Optional fields fall back to null when the key is absent.
		status = json.optString("status", null);
		fileName = json.optString("fileName", null);
		md5 = json.optString("md5", null);
		sign = json.optString("sign", null);
		url = json.optString("url", null);
	}

	public String getName() {
		return name;
	}

	public String getStatus() {
		return status;
	}

	public String getFileName() {
		return fileName;
	}

	public String getMd5() {
		return md5;
	}

	public String getSign() {
		return sign;
	}

	public String getUrl() {
		return url;
	}
}
