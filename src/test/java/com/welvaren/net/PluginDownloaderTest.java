/*
 * Robolectric tests that run PluginDownloader against a local HttpServer and check the outcome
 * reported to its listener, the files left in the app's files directory, the requests made and the
 * toasts shown. Plugins are served through PluginServer from a temporary folder, or a fixed config
 * body comes from /custom. Callbacks arrive on the paused main looper, so the helpers idle it
 * while they poll.
 */
package com.welvaren.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.PluginServer;

@RunWith(RobolectricTestRunner.class)
public class PluginDownloaderTest {
	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Server threads append here, so the list must be thread-safe; progress and outcomes are
	 * filled by main-looper callbacks, which run on the test thread when it idles the looper.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private final List<Integer> progress = new ArrayList<>();
	private final List<String> outcomes = new ArrayList<>();
	private HttpServer server;
	private String customConfig;
	private long customDelayMillis;
	/**
	 * The default connected network, kept so that tests which clear it can restore it.
	 */
	private NetworkInfo network;

	@Before
	public void setUp() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		network = connectivity().getActiveNetworkInfo();
		assertTrue(network.isConnected());
		// Port 0 picks a free port, which url() reads back; the cached pool lets a delayed /custom
		// reply run alongside other requests.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		PluginServer plugins = new PluginServer(served.getRoot());
		server.createContext("/", exchange -> {
			// Records the path plus its Range header, e.g. "/config null" when there is none.
			requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Range"));
			plugins.handle(exchange);
		});
		// HttpServer picks the longest matching context, so /custom requests come here rather than
		// to "/".
		server.createContext("/custom", exchange -> {
			requests.add("/custom");
			try {
				Thread.sleep(customDelayMillis);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			byte[] body = customConfig.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
		// DEBUG is static and would otherwise carry over into later tests.
		DebugUtil.DEBUG = false;
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private ConnectivityManager connectivity() {
		return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static String item(String status, String fileName, String md5, String sign, String url) {
		return String.format("{\"code\":0,\"message\":\"\",\"items\":[{\"name\":\"base\",\"status\":\"%s\","
				+ "\"fileName\":\"%s\",\"md5\":\"%s\",\"sign\":\"%s\",\"url\":\"%s\"}]}", status, fileName, md5, sign, url);
	}

	/**
	 * One 40000-byte entry, base/base.jar, which the unpack tests expect to find again at that
	 * length.
	 */
	private static byte[] pluginZip() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("base/base.jar"));
			byte[] jar = new byte[40000];
			Arrays.fill(jar, (byte) 7);
			zip.write(jar);
		}
		return bytes.toByteArray();
	}

	private File files(String name) {
		return new File(app.getFilesDir(), name);
	}

	private PluginDownloader start(String configUrl) {
		PluginDownloader downloader = new PluginDownloader(app, new ProgressListener() {
			public void onProgress(int percent) {
				progress.add(percent);
			}

			public void onResult(int state, PluginConfigItem item) {
				outcomes.add("result " + state + " " + item.getName());
			}

			public void onError(int errCode, String msg, boolean canRetry) {
				outcomes.add("error " + errCode + " " + msg + " " + canRetry);
			}
		});
		downloader.execute(configUrl);
		return downloader;
	}

	/**
	 * Idles the main looper every 20 ms until done holds or 20 s pass; on timeout it just returns,
	 * so the next assertion fails.
	 */
	private void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Clears only outcomes, so requests and progress build up across runs within one test; it
	 * returns the first outcome, or "none".
	 */
	private String run(String configUrl) throws InterruptedException {
		outcomes.clear();
		start(configUrl);
		await(() -> !outcomes.isEmpty());
		return outcomes.isEmpty() ? "none" : outcomes.get(0);
	}

	private String runCustom(String config) throws InterruptedException {
		customConfig = config;
		return run(url("/custom"));
	}

	@Test
	public void statusOtherThanTwoNeedsNoUpdate() throws Exception {
		assertEquals("result 1 base", runCustom(item("1", "base.zip", "", "", "")));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void unreachableUnreadableOrBaselessConfigIsRetryableError() throws Exception {
		// A 404 for /missing, a body that is not JSON, and a list with no item named "base" all
		// give the same retryable -1 error.
		String error = "error -1 请求配置接口错误。 true";
		assertEquals(error, run(url("/missing")));
		assertEquals(error, runCustom("not json"));
		assertEquals(error, runCustom("{\"code\":0,\"message\":\"\",\"items\":[{\"name\":\"other\",\"status\":\"2\"}]}"));
	}

	@Test
	public void code9527ShowsServerMessageOrDefaultWithoutRetry() throws Exception {
		// The 9527 reply has no items array, yet its message still surfaces; an empty message
		// falls back to the default text, and retry is off.
		assertEquals("error -7 维护中 false", runCustom("{\"code\":9527,\"message\":\"维护中\"}"));
		assertEquals("error -7 请求配置接口错误。 false", runCustom("{\"code\":9527,\"message\":\"\"}"));
	}

	@Test
	public void withoutInternetPermissionNoRequestIsSent() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
		assertTrue(run(url("/config")).startsWith("error -8 未授权网络"));
		assertFalse(outcomes.get(0).endsWith("true"));
		// Nothing reaches the server, because requestConfig checks the permission before it
		// connects.
		assertTrue(requests.isEmpty());
	}

	@Test
	public void signOfAnotherMd5IsRejected() throws Exception {
		String md5 = PluginServer.md5(pluginZip());
		// Signs the md5 with its first hex digit replaced by 0 and pairs that signature with the
		// real md5.
		String otherSign = PluginServer.sign("0" + md5.substring(1));
		assertEquals("error -2 签名校验错误 true", runCustom(item("2", "base.zip", md5, otherSign, url("/base.zip"))));
	}

	@Test
	public void fileNameWithPathIsConfigError() throws Exception {
		String md5 = PluginServer.md5(pluginZip());
		// Both a relative path and ".." as fileName count as a config error, and the files
		// directory stays empty.
		for (String name : new String[] {"../base.zip", ".."}) {
			assertEquals("error -1 请求配置接口错误。 true", runCustom(item("2", name, md5, PluginServer.sign(md5), url("/base.zip"))));
		}
		assertEquals(0, app.getFilesDir().list().length);
	}

	@Test
	public void newZipIsDownloadedAndUnpacked() throws Exception {
		// PluginServer lists this zip as item "base" with status "2" and a valid sign. The run
		// must end with state 3, progress at 100, the zip kept and unpacked, the _temp file gone,
		// and no toast while DEBUG is off.
		Files.write(new File(served.getRoot(), "base.zip").toPath(), pluginZip());
		assertEquals("result 3 base", run(url("/config")));
		assertEquals(100, (int) progress.get(progress.size() - 1));
		assertTrue(files("base.zip").isFile());
		assertEquals(40000, files("base/base.jar").length());
		assertFalse(files("base.zip_temp").exists());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void partialDownloadOfSameMd5IsResumed() throws Exception {
		byte[] zip = pluginZip();
		Files.write(new File(served.getRoot(), "base.zip").toPath(), zip);
		// commit writes synchronously, so the md5 stored under "base.zip_sign" and the 100-byte
		// _temp file are both in place to make the run resume from byte 100.
		app.getSharedPreferences("plugin_down_file", Context.MODE_PRIVATE).edit()
				.putString("base.zip_sign", PluginServer.md5(zip)).commit();
		Files.write(files("base.zip_temp").toPath(), Arrays.copyOf(zip, 100));
		assertEquals("result 3 base", run(url("/config")));
		assertTrue(requests.contains("/base.zip bytes=100-" + zip.length));
		assertFalse(requests.contains("/base.zip bytes=0-" + zip.length));
		assertTrue(progress.get(0) > 0);
	}

	@Test
	public void localZipWithMatchingMd5IsUnpackedWithoutDownload() throws Exception {
		byte[] zip = pluginZip();
		Files.write(new File(served.getRoot(), "base.zip").toPath(), zip);
		// A local zip with the matching md5 gives state 2 twice, and the only requests are the two
		// /config calls.
		Files.write(files("base.zip").toPath(), zip);
		assertEquals("result 2 base", run(url("/config")));
		assertTrue(files("base/base.jar").isFile());
		assertEquals("result 2 base", run(url("/config")));
		assertEquals(Arrays.asList("/config null", "/config null"), requests);
	}

	@Test
	public void downloadNotMatchingMd5FailsAndDropsTemp() throws Exception {
		Files.write(new File(served.getRoot(), "base.zip").toPath(), pluginZip());
		// A validly signed md5 that does not match the served bytes gives -4 and leaves neither
		// the temp file nor the zip.
		String md5 = "0123456789abcdef0123456789abcdef";
		assertEquals("error -4 下载错误 true", runCustom(item("2", "base.zip", md5, PluginServer.sign(md5), url("/base.zip"))));
		assertFalse(files("base.zip_temp").exists());
		assertFalse(files("base.zip").exists());
	}

	@Test
	public void zipThatCannotBeUnpackedIsRemoved() throws Exception {
		// The md5 matches but the bytes are not a zip, so error -3 must also remove the zip and
		// the existing base directory.
		Files.write(new File(served.getRoot(), "base.zip").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
		files("base").mkdir();
		assertEquals("error -3 解析资源错误 true", run(url("/config")));
		assertFalse(files("base.zip").exists());
		assertFalse(files("base").exists());
	}

	@Test
	public void checkWaitsForNetworkThenGoesOn() throws Exception {
		// With no network, the test expects one waiting toast and no request within 1.5 s, then a
		// normal result once the saved network returns.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		customConfig = item("1", "base.zip", "", "", "");
		start(url("/custom"));
		await(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("网络不可用，等待网络连接…", ShadowToast.getTextOfLatestToast());
		Thread.sleep(1500);
		assertTrue(requests.isEmpty());
		shadowOf(connectivity()).setActiveNetworkInfo(network);
		await(() -> !outcomes.isEmpty());
		assertEquals(Arrays.asList("result 1 base"), outcomes);
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void cancelDuringNetworkWaitIsNetworkError() throws Exception {
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		PluginDownloader downloader = start(url("/config"));
		await(() -> ShadowToast.shownToastCount() > 0);
		downloader.cancel(true);
		await(() -> !outcomes.isEmpty());
		assertEquals(Arrays.asList("error -5 检查网络连接错误 true"), outcomes);
	}

	@Test
	public void downloadFailingWithNetworkGoneAsksForReload() throws Exception {
		String md5 = PluginServer.md5(pluginZip());
		// /missing.zip answers 404 and the network is dropped after the config request arrives;
		// the later sleep and idle check that no second outcome follows.
		customConfig = item("2", "base.zip", md5, PluginServer.sign(md5), url("/missing.zip"));
		start(url("/custom"));
		await(() -> requests.contains("/custom"));
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		await(() -> !outcomes.isEmpty());
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("error -5 检查网络连接错误 true"), outcomes);
	}

	@Test
	public void slowCheckShowsNoticeAtFourSecondsAndNoneAfterOutcome() throws Exception {
		// The 5 s config delay passes the 4 s notice but ends before 10 s, and by about 10.5 s
		// after the start there must still be only one toast.
		customDelayMillis = 5000;
		long started = System.currentTimeMillis();
		assertEquals("result 1 base", runCustom(item("1", "base.zip", "", "", "")));
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("网络较慢，请稍候…", ShadowToast.getTextOfLatestToast());
		Thread.sleep(10500 - (System.currentTimeMillis() - started));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void debugShowsDownloadStartAndFinish() throws Exception {
		DebugUtil.DEBUG = true;
		Files.write(new File(served.getRoot(), "base.zip").toPath(), pluginZip());
		assertEquals("result 3 base", run(url("/config")));
		// This extra idle flushes toasts posted after the result; with DEBUG on, two are expected.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("文件：base.zip 下载完成"));
	}
}
