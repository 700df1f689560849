/*
 * Fetches a remote plugin configuration on a background thread, takes the entry named "base",
 * checks its file name and signature, and then either reuses a local zip whose md5 matches or
 * downloads the zip with resume support and unzips it into the app's files directory.
 * loadPluginConfig drives the flow from doInBackground, and downloadFile does the transfer and its
 * retries. Outcomes are reported once through notifyResult or notifyError, which share the
 * notified flag and cancel the timer that carries the timeout tasks. The one exception is a
 * network loss after a failed download, which posts a reload task instead. Download progress goes
 * from publishProgress through onProgressUpdate to the optional ProgressListener.
 */
package com.welvaren.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Timer;

/**
 * 检查并更新插件
 */
public class PluginDownloader extends AsyncTask<String, Integer, Void> {

	/**
	 * Used for shared preferences, file paths, network checks and deleting temp files, both on the
	 * background thread and in posted tasks.
	 */
	Context context;
	/**
	 * A ProgressHandler built in the constructor; it receives debug text messages and every posted
	 * notify, wait and reload task.
	 */
	Handler handler;

	// 最大重复次数
	private final int maxRetries = 3;
	// 重复间隔时间 ms
	private final int retryDelayMillis = 1000;
	/**
	 * Preferences file where downloadFile records the md5 expected for each file under the key
	 * fileName + "_sign".
	 */
	private String sharedPrefsName = "plugin_down_file";
	/**
	 * Created in the constructor, cancelled and set to null by cancelTimer once an outcome is
	 * posted or the task finishes.
	 */
	Timer timer;
	/**
	 * Set once under the lock on this, so only the first of all notifyResult and notifyError calls
	 * posts anything.
	 */
	private volatile boolean notified = false;

	public static int ERR_RESERVED_A = -113;
	public static int ERR_RESERVED_B = -114;
	public static int ERR_RESERVED_C = -115;
	public static int ERR_RESERVED_D = -116;
	/**
	 * Codes from -1 to -9 are the ones passed to notifyError as the error reported to the caller.
	 */
	public static int ERR_UNKNOWN = -1;// 请求配置接口错误
	public static int ERR_SIGN = -2;
	public static int ERR_UNZIP = -3;
	public static int ERR_DOWNLOAD = -4;
	public static int ERR_NETWORK_CONNECT = -5;
	public static int ERR_RESERVED_G = -6;
	public static int ERR_SERVER_MESSAGE = -7;
	public static int ERR_NOT_AUTHORIZED = -8;// 未检测到网络授权
	public static int ERR_RESERVED_J = -9;

	// 统计上报用的状态码
	public static int ERR_CONFIG = -101;
	/**
	 * Codes from -101 upward appear only inside stats report strings built with formatState.
	 */
	public static int ERR_SIGN_CHECK = -102;
	public static int ERR_AFTER_UNZIP = -103;
	public static int ERR_DOWNLOAD_FAIL = -104;
	public static int ERR_RENAME = -105;
	public static int ERR_MD5_MISMATCH = -106;
	public static int ERR_MALFORMED_URL = -107;
	public static int ERR_IO = -108;
	public static int ERR_RUNTIME = -109;

	public static int ERR_RESERVED_X = -110;
	public static int ERR_RESERVED_Y = -111;
	public static int ERR_RESERVED_Z = -112;

	/**
	 * Passed to notifyResult; STATE_OK has the same value as STATE_NOT_NEED_UPDATE.
	 */
	public static int STATE_NOT_NEED_UPDATE = 1;
	public static int STATE_LOCAL_MATCH = 2;
	public static int STATE_DOWNLOAD_SUCCESS = 3;
	public static int STATE_OK = 1;
	/**
	 * May be null; updateProgress checks before forwarding.
	 */
	ProgressListener progressListener;

	public PluginDownloader(Context context, ProgressListener listener) {
		handler = new ProgressHandler(this);
		this.context = context;
		this.progressListener = listener;
		cancelTimer();
		timer = new Timer();
	}

	/**
	 * Linear scan returning the first item whose name is exactly "base"; a null or empty list, or
	 * no match, gives null, which the caller treats as a config error.
	 */
	private PluginConfigItem findBaseConfig(List<PluginConfigItem> list) {
		if (list == null || list.size() == 0) {
			return null;
		}

		for (int i = 0; i < list.size(); i++) {
			PluginConfigItem item = list.get(i);
			if (item.getName().equals("base")) {
				return item;
			}
		}

		return null;
	}
	
	/**
	 * For example, state -102 with msg "sign_err" gives "state:-102|msg:sign_err".
	 */
	private String formatState(int state, String msg){
		return "state:" + state + "|msg:" + msg;
	}

	// 文件名只能是单个文件名，不能包含目录
	private boolean isPlainFileName(String name) {
		// The server-given file name is later joined into local paths, so only a bare name passes:
		// "base.zip" is accepted, while "", "..", "a/b.zip" and "..\\b.zip" are rejected.
		return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.equals(new File(name).getName());
	}

	/**
	 * Safe to call repeatedly: after the first call the field is null and later calls do nothing.
	 */
	private void cancelTimer(){
		if(null != timer){
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * The notified flag lets only the first call to notifyResult or notifyError post a task;
	 * every later result or error is dropped. Cancelling the timer keeps the pending timeout tasks
	 * from firing after an outcome has been posted.
	 */
	private void notifyResult(int state, PluginConfigItem item){
		synchronized (this) {
			if(notified){
				return;
			} else {
				notified = true;
			}
		}
		
		cancelTimer();
		handler.post(new NotifyResultTask(this, state, item));
	}
	
	/**
	 * Shares the notified flag with notifyResult, so an error after a result, or a second error,
	 * is dropped; canRetry is handed on to the posted task.
	 */
	private void notifyError(int errCode, String msg, boolean canRetry){
		synchronized (this) {
			if(notified){
				return;
			} else {
				notified = true;
			}
		}
		
		cancelTimer();
		handler.post(new NotifyErrorTask(this, errCode, msg, canRetry));
	}

	// 阻塞等待联网
	private boolean waitForNetwork(Context context) {
		// The wait task is posted only once, when the first check finds no network.
		if (!FileUtil.isNetworkAvailable(context)) {
			handler.post(new NetworkWaitTask(this));
		}

		// Polls once a second with no upper bound; the loop only ends when the network is back or
		// the sleep throws.
		while (!FileUtil.isNetworkAvailable(context)) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
				// False only when the sleep is interrupted or throws, which the caller reports as
				// ERR_NETWORK_CONNECT.
				return false;
			}
		}

		return true;
	}

	/**
	 * 下载文件到临时文件（文件名+“_temp”），支持断点续传。sharedPrefs中以文件名+“_sign”记录签名，
	 * 记录的签名与即将下载的文件签名不同时，删除临时文件，并记录最新签名。
	 * 临时文件长度与服务器文件长度一致时，先校验md5，一致则改名为目标文件并直接返回。
	 * 下载结束后校验md5，一致则改名为目标文件，否则删除临时文件。出现异常时最多尝试3次。
	 * 
	 * @param url 下载地址
	 * @param fileName 文件名
	 * @param sign 文件md5
	 * @return 是否下载成功
	 */
	private boolean downloadFile(String url, String fileName, String sign) {
		if(DebugUtil.DEBUG){
			Message msg = new Message();
			msg.obj = "文件："+fileName + " 开始下载";
			handler.sendMessage(msg);
		}
		
		// Drops the last four characters, so "base.zip" logs "start base".
		DebugUtil.dev("down", "start " + fileName.substring(0, fileName.length() - 4));
		long start = System.currentTimeMillis();
		boolean isSuccess = false;
		int retry = 0;
		String tempName = fileName + "_temp";
		do {
			HttpURLConnection connection = null;
			RandomAccessFile outputStream = null;
			InputStream inputStream = null;
			try {
				SharedPreferences prefs = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
				String signKey = fileName + "_sign";
				// A temp file left by a different md5 is deleted so bytes of another version are
				// never resumed.
				if (!sign.equals(prefs.getString(signKey, ""))) {
					context.deleteFile(tempName);
				}
				// Recorded before downloading, so a later partial file is matched against this
				// md5.
				prefs.edit().putString(signKey, sign).apply();

				URL netUrl = new URL(url);
				File tempFile = FileUtil.getFile(context, tempName);
				
				/********** 检查是否有当前文件，且不完整 *************/
				connection = (HttpURLConnection) netUrl.openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(10000);
				// The first connection only reads the length; getContentLength gives -1 when the
				// server sends none.
				long sourceTotal = connection.getContentLength();
				connection.disconnect();
				// A fresh connection is opened because the ranged request needs its headers set
				// before it connects.
				connection = (HttpURLConnection) netUrl.openConnection();
				long startPosition = 0;
				outputStream = new RandomAccessFile(tempFile, "rw");
				// The size of the existing temp file is the resume offset, 0 for a new file.
				startPosition = outputStream.length();
				// 检查此文件是否下载完毕
				if (startPosition == sourceTotal) {
					LogUtil.log(Welvaren.TAG, "dl existed");
					if (sign.equals(FileUtil.getFileMd5(FileUtil.getFile(context, tempName).getAbsolutePath()))) {
						File downloadFile = FileUtil.getDestFile(context, fileName);
						if (downloadFile.exists()) {
							downloadFile.delete();
						}
						if (tempFile.renameTo(downloadFile)) {
							isSuccess = true;
							LogUtil.log(Welvaren.TAG, "dl existed ok");
							// Returning from inside try still runs the finally block, which closes
							// the file.
							return true;
						} else {
							StatsReporter.getInstance().report("fhot_fail", formatState(ERR_RENAME, "rename_to_fail") + "|name:" + fileName + "|time:" + retry + "|startPosition:" + startPosition + "|downLength:" + sourceTotal);
						}
					} else {
						// A full-length temp file with the wrong md5 is useless and is removed.
						context.deleteFile(tempName);
					}
					// A wrong md5 or a failed rename leaves nothing to resume: download again from the start.
					startPosition = 0;
					// Reopened so the write restarts at offset 0 of a fresh handle.
					outputStream.close();
					outputStream = new RandomAccessFile(tempFile, "rw");
				}

				// 本地没有，或者本地的已经过期
				outputStream.seek(startPosition);
				// Same limits as the length probe: 5 s to connect, 10 s between reads.
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(10000);
				connection.setRequestProperty("Referer", netUrl.toString());
				// For example, 1000 bytes already on disk of 5000 gives "bytes=1000-5000", and of an
				// unknown length "bytes=1000-".
				connection.setRequestProperty("RANGE", "bytes=" + startPosition + "-" + (sourceTotal > 0 ? sourceTotal : ""));
				// The request is sent here, after all request properties are set.
				inputStream = connection.getInputStream();
				byte[] buf = new byte[8 * 1024];
				int len = 0;
				// Starts at the resumed offset so progress covers bytes already on disk.
				long sumLen = startPosition;
				LogUtil.log(Welvaren.TAG, "dl start");
				while ((len = inputStream.read(buf)) > 0) {
					outputStream.write(buf, 0, len);
					sumLen = sumLen + len;
					// For example, 1,572,864 bytes of 3,145,728 reports 50; an unknown length reports nothing.
					if (sourceTotal > 0) {
						publishProgress((int) ((100 * sumLen) / sourceTotal));
					}
				}

				// The md5 covers the whole temp file, resumed part included.
				String md5 = FileUtil.getFileMd5(FileUtil.getFile(context, tempName).getAbsolutePath());
				if (sign.equals(md5)) {
					File downloadFile = FileUtil.getDestFile(context, fileName);
					if (downloadFile.exists()) {
						// Any older target file is removed before the temp file is renamed onto
						// its path.
						downloadFile.delete();
					}
					if (tempFile.renameTo(downloadFile)) {
						if(DebugUtil.DEBUG){
							Message msg = new Message();
							msg.obj = String.format("文件：%s 下载完成\n耗时 %.2fs", fileName, (System.currentTimeMillis()-start)/1000.0f);
							handler.sendMessage(msg);
						}
						
						LogUtil.log(Welvaren.TAG, "dl end");
						isSuccess = true;
						// Logs the elapsed milliseconds and only the last four characters of the
						// md5.
						Log.d("dl", "end " + fileName.substring(0, fileName.length() - 4) + ", " + (System.currentTimeMillis() - start) + ", " + md5.substring(md5.length() - 4));
					} else {
						// A failed rename leaves isSuccess false and returns without another
						// attempt.
						StatsReporter.getInstance().report("fhot_fail", formatState(ERR_RENAME, "trename_to_fail2") + "|name:" + fileName + "|time:" + retry + "|startPosition:" + startPosition + "|downLength:" + sourceTotal);
					}
				} else {
					// An md5 mismatch deletes the temp file and returns false without another
					// attempt; only exceptions lead to a retry.
					StatsReporter.getInstance().report("fhot_fail", formatState(ERR_MD5_MISMATCH, "down_file_md5_err") + "|name:" + fileName + "|time:" + retry + "|startPosition:" + startPosition + "|downLength:" + sourceTotal + "|md5: " + md5 + "|datSign:" + sign + "|url:" + url);
					LogUtil.log(Welvaren.TAG, "dl end, check err");
					context.deleteFile(tempName);
				}
				outputStream.close();
				// The finally block closes both streams again whichever way the attempt ends.
				if (null != inputStream) { inputStream.close();	}
				// 下载流程正常结束时不再重试
				return isSuccess;
			} catch (MalformedURLException e) {
				// The three catch blocks differ only in the state code reported (-107, -108,
				// -109); each falls through to the retry step.
				StatsReporter.getInstance().report("fhot_fail", formatState(ERR_MALFORMED_URL, e.getMessage()) + "|name:" + fileName + "|time:" + retry);
				e.printStackTrace();
				ErrorReporter.report(e);
				LogUtil.log(Welvaren.TAG, "dl Exception " + e.getMessage());
			} catch (IOException e) {
				StatsReporter.getInstance().report("fhot_fail", formatState(ERR_IO, e.getMessage()) + "|name:" + fileName + "|time:" + retry);
				e.printStackTrace();
				ErrorReporter.report(e);
				LogUtil.log(Welvaren.TAG, "dl Exception " + e.getMessage());
			} catch (Exception e) {
				StatsReporter.getInstance().report("fhot_fail", formatState(ERR_RUNTIME, e.getMessage()) + "|name:" + fileName + "|time:" + retry);
				e.printStackTrace();
				ErrorReporter.report(e);
				LogUtil.log(Welvaren.TAG, "dl Exception " + e.getMessage());
			} finally {
				// Each attempt releases its file and connection, however it ends.
				try {
					if (null != outputStream) { outputStream.close(); }
					if (null != inputStream) { inputStream.close(); }
				} catch (IOException e) {
				}
				if (null != connection) { connection.disconnect(); }
			}

			// With maxRetries 3 there are at most three attempts and two 1000 ms pauses, with no
			// pause after the last one.
			retry++;
			if (retry < maxRetries) {
				try {
					Thread.sleep(retryDelayMillis);
				} catch (InterruptedException e) {
				}
			}
		} while (retry < maxRetries);

		// Reached only when every attempt threw, so the value is always false here.
		return isSuccess;
	}

	/**
	 * Both tasks share the timer, so either notify method cancels them once an outcome is posted.
	 */
	private void scheduleTimeouts() {
		// 10秒钟没返回，超时
		timer.schedule(new ConfigTimeoutTask(this), 10 * 1000);
		// The 4 s task is scheduled alongside the 10 s one and fires first if nothing is posted
		// before then.
		timer.schedule(new DownloadTimeoutTask(this), 4000);
	}
	
	protected Void loadPluginConfig(String... params) {
		// params[0] is the config URL; an empty params array would throw here.
		DebugUtil.dev("config", params[0]);
		/*
		 * 结果: -1 请求配置接口错误 -2 签名校验错误 -3 解析资源错误 -4 下载错误 -5 检查网络连接错误
		 * -7 服务器返回错误 -8 未授权网络 1 无需更新 2 本地与线上一致 3 下载成功
		 */

		if (!waitForNetwork(context)) {
			// Reached only when the network wait was interrupted; marked as retryable.
			notifyError(ERR_NETWORK_CONNECT, "检查网络连接错误", true);
			return null;
		}
		
		// Scheduled after the network wait, so time spent offline does not count toward the
		// timeouts.
		scheduleTimeouts();
		String urlStr = params[0];
		ConfigResponse response = FileUtil.requestConfig(context, urlStr);
		List<PluginConfigItem> list = response.items;

		PluginConfigItem item = findBaseConfig(list);
		if (item == null) {
			// 请求配置接口错误
			StatsReporter.getInstance().report("fhot_fail", formatState(ERR_CONFIG, "config_err"));
			// Default outcome: ERR_UNKNOWN, retryable, with a generic message.
			int errCode = ERR_UNKNOWN;
			String errMsg = "请求配置接口错误。";
			boolean canRetry = true;
			// When response.code is 9527, the server's own message is shown if non-empty and retry
			// is disabled.
			if(response.code == 9527){
				errCode = ERR_SERVER_MESSAGE;
				canRetry = false;
				errMsg = TextUtils.isEmpty(response.message)?errMsg:response.message;
			}
			
			// Checked last, so an unauthorized network overrides the server-message case; the
			// message carries HTML font tags for display.
			if(response.networkState == -1){
				errCode = ERR_NOT_AUTHORIZED;
				errMsg = "未授权网络！请点击<font color=#E0B684>\"授权网络\"</font>，跳转后点击<font color=#E0B684>联网控制</font>，" +
						"<font color=#E0B684>启用</font>网络设置。<font color=#E0B684>授权后</font>再点击\"重新加载\"按钮进入游戏。";
				canRetry = false;
			}
			
			notifyError(errCode, errMsg, canRetry);
			return null;
		}

		// Only status "2" continues to the update path; null or any other value ends with
		// STATE_NOT_NEED_UPDATE.
		if (item.getStatus() == null || !item.getStatus().equals("2")) {
			// 无需更新
			StatsReporter.getInstance().report("fhot_succ", formatState(STATE_NOT_NEED_UPDATE, "not_need_fhot"));
			notifyResult(STATE_NOT_NEED_UPDATE, item);
			return null;
		}

		// A name with a path separator or "." or ".." is treated as a broken config, before it is
		// used in any path.
		if (!isPlainFileName(item.getFileName())) {
			// 请求配置接口错误
			StatsReporter.getInstance().report("fhot_fail", formatState(ERR_CONFIG, "config_err"));
			notifyError(ERR_UNKNOWN, "请求配置接口错误。", true);
			return null;
		}

		/*************************** 校验签名 ****************************/

		String sign = item.getMd5();
		String dataSign = item.getSign();
		// The md5 and signature from the config are passed to SignVerifier; a failure ends with a
		// retryable ERR_SIGN.
		if (!SignVerifier.verify(sign, dataSign)) {
			DebugUtil.debug("SDK", "s fail! ");
			LogUtil.log(Welvaren.TAG, "dl check "+item.getName()+" failed");
			// 签名校验错误
			StatsReporter.getInstance().report("fhot_fail", formatState(ERR_SIGN_CHECK, "sign_err"));
			notifyError(ERR_SIGN, "签名校验错误", true);
			return null;
		}
		DebugUtil.debug("SDK", "s OK! ");
		LogUtil.log(Welvaren.TAG, "dl check "+item.getName()+" ok");

		String url = item.getUrl();
		String name = item.getFileName();// 下载的文件压缩包名称

		File fileZip = new File(FileUtil.getFilePath(context, item.getFileName()));

		if (!fileZip.exists()) {
			// When no zip exists at the local path, FileUtil.copyFile is asked to place one there
			// before the md5 check.
			FileUtil.copyFile(context, item.getFileName(), FileUtil.getFilePath(context, item.getFileName()));
		}
		// 本地zip存在且md5一致时，直接使用本地文件
		if (fileZip.exists() && (FileUtil.getFileMd5(fileZip.getPath()) + "").equalsIgnoreCase(item.getMd5())){
			// name equals item.getFileName(), so this is the same path as fileZip.
			File destFileZip = new File(FileUtil.getFilePath(context, name));
			if (destFileZip.exists()) {
				LogUtil.log(Welvaren.TAG, item.getName() + " has exist");
				// A jar at files/<name>/<name>.jar is taken to mean the zip was already unzipped.
				File fileJar = new File(context.getFilesDir().getAbsolutePath() + "/" + item.getName() + "/"
						+ item.getName() + ".jar");
				if (fileJar.exists()) {
					StatsReporter.getInstance().report("fhot_succ", formatState(STATE_LOCAL_MATCH, "本地与线上一致"));
					notifyResult(STATE_LOCAL_MATCH, item);
					return null;
				}else{
					LogUtil.log(Welvaren.TAG, item.getName() + " no unzip");
					File fileUnziped = new File(context.getFilesDir().getAbsolutePath() + "/" + item.getName());
					// The old unzip directory is removed first so no stale files mix with the new
					// ones.
					FileUtil.deleteFile(fileUnziped);
					File fileUnzip = FileUtil.getFile(context, item.getFileName());
					File dirout = new File(context.getFilesDir().getAbsolutePath());
					boolean unzipped = FileUtil.unzip(fileUnzip, dirout.getAbsolutePath());
					if (unzipped) {
						LogUtil.log(Welvaren.TAG, item.getName() + " unzip ok");
						StatsReporter.getInstance().report("fhot_succ", formatState(STATE_LOCAL_MATCH, "本地与线上一致"));
						notifyResult(STATE_LOCAL_MATCH, item);
						return null;
					}else{
						// After a failed unzip the local zip and files are removed and the flow
						// goes on to a fresh download.
						FileUtil.deleteFile(new File(FileUtil.getFilePath(context, item.getFileName())));
						FileUtil.deleteFile(new File(FileUtil.getFilePath(context, item.getName())));
						LogUtil.log(Welvaren.TAG, item.getName() + " unzip err");
					}
				}
			}
		}
		
		long startTime = System.currentTimeMillis();
		// Appending a space keeps charAt(0) from throwing on an empty name; the log shows only
		// this first character.
		char nameInitial = (item.getName() + " ").charAt(0);
		Log.d("sdk", "start " + nameInitial);
		
		// 下载zip
		boolean result = downloadFile(url, name, item.getMd5());
		int errCode;
		String errMsg;
		if (result) {
			// 下载成功
			// 解压到files目录
			File fileUnziped = new File(context.getFilesDir().getAbsolutePath() + "/" + item.getName());
			// The previous plugin directory is removed before each unzip.
			FileUtil.deleteFile(fileUnziped);//每次都将之前的目录删除
			File fileUnzip = FileUtil.getFile(context, item.getFileName());
			File dirout = new File(context.getFilesDir().getAbsolutePath());
			boolean unzipped = FileUtil.unzip(fileUnzip, dirout.getAbsolutePath());

			if (unzipped) {// 解压成功
				LogUtil.log(Welvaren.TAG, item.getName() + " dl unzip ok");
				StatsReporter.getInstance().report("fhot_succ", formatState(STATE_DOWNLOAD_SUCCESS, "down_succ")
						+ "|down_time:" + (System.currentTimeMillis() - startTime));
				notifyResult(STATE_DOWNLOAD_SUCCESS, item);
				return null;
			}

			// 解析zip错误，删除当前zip包，下次重新下载
			FileUtil.deleteFile(new File(FileUtil.getFilePath(context, item.getFileName())));
			FileUtil.deleteFile(new File(FileUtil.getFilePath(context, item.getName())));
			LogUtil.log(Welvaren.TAG, item.getName() + " dl unzip failed, del");
			
			Log.d("sdk", "dl fail unzip " + item.getFileName() + ", " + (System.currentTimeMillis() - startTime));
			StatsReporter.getInstance().report("fhot_fail", formatState(ERR_AFTER_UNZIP, "down_after_unzip_failed") + "|down_time:" + (System.currentTimeMillis() - startTime));
			errCode = ERR_UNZIP;
			errMsg = "解析资源错误";
		} else {
			// 资源下载出错
			LogUtil.log(Welvaren.TAG, item.getName() + " dl failed");
			Log.d("sdk", "dl fail " + nameInitial + ", " + (System.currentTimeMillis() - startTime));
			StatsReporter.getInstance().report("fhot_fail", formatState(ERR_DOWNLOAD_FAIL, "down_fail") + "|down_time:" + (System.currentTimeMillis() - startTime));
			// If the network is gone, a reload task is posted instead of an error; notified stays
			// false and the timer keeps running.
			if (!FileUtil.isNetworkAvailable(context)) {
				// 网络不可用
				handler.post(new ReloadTask(this));
				return null;
			}
			errCode = ERR_DOWNLOAD;
			errMsg = "下载错误";
		}
		
		// Both download and unzip failures are reported as retryable.
		notifyError(errCode, errMsg, true);
		
		return null;
	}

	/**
	 * Runs on the main thread after doInBackground and cancels the timer even when no outcome was
	 * posted, such as the reload path.
	 */
	protected void finishTask(Void result) {
		super.onPostExecute(result);
		cancelTimer();
	}

	/**
	 * Forwards only the first value, a percentage from 0 to 100, and only when a listener was
	 * given.
	 */
	protected void updateProgress (Integer... values){
		super.onProgressUpdate(values);
		if (null != progressListener) {
			if(null != values && 0 < values.length ){
				progressListener.onProgress(values[0]);
			}
		}
	}

	@Override
	protected Void doInBackground(String... params) {
		return loadPluginConfig(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		finishTask(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		updateProgress(values);
	}
}
