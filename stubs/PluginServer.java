/*
 * Stand-in for the publisher's plugin server, for trying the library and for its tests; not part of
 * the library. Run: java stubs/PluginServer.java DIR PORT (listens on 127.0.0.1).
 * /config lists each DIR/*.zip as an item named after the file, with status "2", its md5, a sign of
 * that md5 made with the key below, and a url back to this server. Other paths serve that file of
 * DIR, honouring a Range header (206, or 416 for a range past the end).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PluginServer implements HttpHandler {
	// The private half of SignVerifier's public key.
	private static final String PRIVATE_KEY = "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQDU4vLvvZJ6HMx7jlWl2KQMRcfvlQOxOUWPmRS1H81RPlFF+tv794Z9VABTL8/GmoXcP7C2mLvYo2+vIbqgb48Fq8Qn0MHepHPtzi+3FViVMtAuIHZok5zcLydX8zMgw0/XMgNc7rvQzHsZ8yzfol/xra3IGOPp8hXrMPa1qGpJLAIljcVSGaRj4CKnBzvbxbS2ZdM+Giwsq7VoLVhbpRbO9/7Zsz/kEAjpoRNTIIr+op53MFfrOodx1AwB+vJTbUcnnw2Kbhl50o1AwXASDqh/pPmY81awv9zJYs3E9ALklgBk0D+yh6VvgcHzdDN8qOAAI2pMoekrhDqB2eCxjhPDAgMBAAECggEAGzJdL+SLlH8eXoCKD5R0LL8zcjeaz6bN7LD1VMhZzhHEh0irlu6B53v2SKpYhHpUNJWMaV9szBnhGEIaWgm2f1Z4yk9gnSVsTAqlzOF0vibOMr5h8i09gmGhyJogw4RALHFOva4gH2YoKeIHrxBK6pCyHViUsVwEkdXhBscbwPobCQ+b4G7zx3ZT4tNL477/6eoLcnD0V3/nKECrDB6BTuIeSHW2RdFJbVm6YLbHr8CK4S7RaNg9jbk8QcSDHD4/+HCwrKZgfhl6i1hknzjzxxSx/88NM/P0/nm26BEeIB2HXcsN+zxq+6sRmOCxIh29bomvOOiVJUkQRq2ArHk9TQKBgQDaKbfRn2lcop4tDmaIKt2LbsKlEFyTUvpIYOQAsqrX1OmP9OWd7T2dmrT/DapHuMPNpcNgWU+F8N0Po919xfM+3aw5Jn5BixcnF0eluJJFPCovBAqnImN+lGehWsLe2oJ41X0l1aMrkkAFXhikQdKKkREWMBiOaVMq8E16NztnpQKBgQD5zvXr3oJ4c0UBn5AffIh3xZUar8zFAQG25WH6TUcSN2zc64+OQb9RGadOXjlTyHw71ATCn0Z2caMhhIqOIx8Ptoz2EzbCxkPjIfifM++ZZd0Po1rLzvawKzSlLrxRdAyLHLY4kV9DgyWZLX8WvAqOexG5cD6/KOvtCmCendrxRwKBgDpEqjPyv9FeHaErF3eG+2UiUBqGJDO1FeP+/Oay0a6Tz04DutBTbQGLMIxuuewuDR4ACA7Ty8maa3Ch86aEGFPSIQ2imlYnMCfgr+IzSd30E9A65B1/sdM9D/CorSOYeQCNBL/2L36TsUW9vBci/XjFBitG7UgcGXp+dDMQTW2BAoGAejn7NZc/ezPbNboeyGkkVIYGOHJ/3HxrnFOLpu6csZsQ1t8i9FXTCBlnNP8BSa80qglI8vj/fwCG8uVo7bbdgdCuE9C+4HolyUJb5XmB6CphCT/CMypmpTfeoFvHpIsFgCNiPTdTxzKp+NK79iG3gJNSzsrOyLV7ChYjxDg0Yg0CgYBTBjjLBP+KVT+sXizX+lNgz5bM7Zce6aaxKBaG5QqaOnSdJiGVtZejU9S3YUICRDfpuQUv+iayYD6uBJIa8hDx0ls0dbVWwxNjVZ78LLV9aTyg6kwZbnOt6Df/aSCGeUTkInz/ZWnOAMZysNU+bjKr3zegQjXieds279EASfUyZQ==";
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final File dir;

	public PluginServer(File dir) {
		this.dir = dir;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		// Several threads, so that one slow or unread response holds up no other request.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", new PluginServer(new File(args[0])));
		server.start();
		System.out.println("serving " + args[0] + " at http://127.0.0.1:" + args[1] + "/config");
	}

	public static String sign(String md5) throws Exception {
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
		signer.update(md5.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(signer.sign());
	}

	public static String md5(byte[] data) throws Exception {
		return String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String name = exchange.getRequestURI().getPath().substring(1);
			if (name.equals("config")) {
				send(exchange, 200, config(exchange.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8));
				return;
			}
			File file = new File(dir, name);
			if (name.contains("/") || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] data = Files.readAllBytes(file.toPath());
			String range = exchange.getRequestHeaders().getFirst("Range");
			Matcher m = range == null ? null : RANGE.matcher(range);
			if (m == null || !m.matches()) {
				send(exchange, 200, data);
				return;
			}
			int start = Integer.parseInt(m.group(1));
			int end = m.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(m.group(2)), data.length - 1);
			if (start >= data.length || start > end) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
			send(exchange, 206, Arrays.copyOfRange(data, start, end + 1));
		} catch (Exception e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private String config(String host) throws Exception {
		StringBuilder items = new StringBuilder();
		File[] zips = dir.listFiles((d, n) -> n.endsWith(".zip"));
		for (File zip : zips == null ? new File[0] : zips) {
			String fileName = zip.getName();
			String md5 = md5(Files.readAllBytes(zip.toPath()));
			items.append(items.length() == 0 ? "" : ",").append(String.format(
					"{\"name\":\"%s\",\"status\":\"2\",\"fileName\":\"%s\",\"md5\":\"%s\",\"sign\":\"%s\",\"url\":\"http://%s/%s\"}",
					fileName.substring(0, fileName.length() - 4), fileName, md5, sign(md5), host, fileName));
		}
		return "{\"code\":0,\"message\":\"\",\"items\":[" + items + "]}";
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
