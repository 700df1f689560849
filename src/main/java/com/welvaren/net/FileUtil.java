/*
 * Resolves names under the app's files directory and hashes, copies, deletes and unpacks files
 * there, while requestConfig fetches the config JSON over HTTP and parses it into a
 * ConfigResponse. The private copy loop serves copyFile, unzip and requestConfig.
 */
package com.welvaren.net;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 配置请求与 files 目录下的文件操作
 */
public class FileUtil {

	public static File getFile(Context context, String name) {
		return new File(context.getFilesDir(), name);
	}

	public static File getDestFile(Context context, String name) {
		return getFile(context, name);
	}

	public static String getFilePath(Context context, String name) {
		return getFile(context, name).getAbsolutePath();
	}

	// 32 位小写十六进制，文件无法读取时为 null
	public static String getFileMd5(String path) {
		try (InputStream in = new FileInputStream(path)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8 * 1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				digest.update(buf, 0, len);
			}
			// The positive BigInteger drops leading zero bytes and %032x pads them back, so a
			// digest starting with 0x0a still gives "0a..." rather than "a...".
			return String.format("%032x", new BigInteger(1, digest.digest()));
		} catch (Exception e) {
			return null;
		}
	}

	// 从 assets 复制文件，没有该文件时返回 false
	public static boolean copyFile(Context context, String assetName, String destPath) {
		try (InputStream in = context.getAssets().open(assetName)) {
			// Opening the destination is inside the try, so an unwritable destPath also returns
			// false.
			try (OutputStream out = new FileOutputStream(destPath)) {
				copy(in, out);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	// 删除文件或目录及其内容
	public static void deleteFile(File file) {
		// listFiles gives null for a plain file, so recursion stops there; children go first
		// because a non-empty directory cannot be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	// 把每个条目解压到 dir 下；不是可读的 zip 或条目无法写入时返回 false
	public static boolean unzip(File zip, String dir) {
		try (ZipFile zipFile = new ZipFile(zip)) {
			// The trailing separator keeps a sibling such as "dirx" from passing the prefix test
			// for "dir".
			String root = new File(dir).getCanonicalPath() + File.separator;
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File dest = new File(dir, entry.getName());
				// An entry whose canonical path leaves dir, for example "../a", makes the whole
				// call return false, and entries written before it stay on disk.
				if (!dest.getCanonicalPath().startsWith(root)) {
					return false;
				}
				if (entry.isDirectory()) {
					dest.mkdirs();
					continue;
				}
				dest.getParentFile().mkdirs();
				try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(dest)) {
					copy(in, out);
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8 * 1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * GET 配置接口。未授权 INTERNET 时不发请求，networkState 为 -1
	 */
	public static ConfigResponse requestConfig(Context context, String url) {
		ConfigResponse response = new ConfigResponse();
		// The permission check comes before any connection, so without the INTERNET grant nothing
		// is sent and items stays null.
		if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
			response.networkState = -1;
			return response;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Both timeouts are in milliseconds: 5 s to connect and 10 s between reads, and either
			// one ends in the catch.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// getInputStream throws for HTTP error statuses such as 404, which also ends in the
			// catch with items null.
			try (InputStream in = connection.getInputStream()) {
				copy(in, body);
			}
			JSONObject json = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
			response.code = json.optInt("code");
			response.message = json.optString("message");
			// code and message are set before items is read, so a reply without an items array
			// still carries them while items stays null.
			JSONArray array = json.getJSONArray("items");
			List<PluginConfigItem> items = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				items.add(new PluginConfigItem(array.getJSONObject(i)));
			}
			response.items = items;
		} catch (Exception e) {
			// A failure is only logged, and it shows up only as items being null.
			LogUtil.log(Welvaren.TAG, "config Exception " + e.getMessage());
		}
		return response;
	}
}
