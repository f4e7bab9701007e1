/*
 * Stand-in for the services that the SDK talks to and that can't be reached here: the crash
 * service (init and crash reports), the distribution service and the app store (the latest
 * release of an app). It serves HTTP on 127.0.0.1 on a free port; ApiClient's addresses are
 * pointed at url(). Releases are published by its caller, and the reports it accepts are kept
 * for its caller to read.
 */
package im.fir.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class ServiceStub {

	private static final class Release {
		String packageName, apiToken, versionName, changelog, downloadUrl;
		int versionCode;
	}

	/** Ends a request with a client error. */
	private static final class Refused extends Exception {
		final int status;

		Refused(int status, String error) {
			super(error);
			this.status = status;
		}
	}

	private final HttpServer server;
	private final List<Release> releases = new ArrayList<>();
	private final List<JSONObject> initReports = new ArrayList<>();
	private final Map<String, JSONObject> crashReports = new LinkedHashMap<>();

	public ServiceStub() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void publish(String packageName, String apiToken, int versionCode,
			String versionName, String changelog, String downloadUrl) {
		Release release = new Release();
		release.packageName = packageName;
		release.apiToken = apiToken;
		release.versionCode = versionCode;
		release.versionName = versionName;
		release.changelog = changelog;
		release.downloadUrl = downloadUrl;
		releases.add(release);
	}

	public synchronized List<JSONObject> initReports() {
		return new ArrayList<>(initReports);
	}

	public synchronized List<JSONObject> crashReports() {
		return new ArrayList<>(crashReports.values());
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject answer;
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/latest/")) {
				answer = distributionRelease(path.substring("/latest/".length()),
						query(exchange.getRequestURI().getRawQuery(), "api_token"));
			} else if (path.startsWith("/apps/")) {
				answer = storeRelease(path.substring("/apps/".length()));
			} else if (path.equals("/init") || path.equals("/crashes")) {
				answer = report(read(exchange.getRequestBody()), path.equals("/crashes"));
			} else {
				throw new Refused(404, "no such path " + path);
			}
		} catch (Refused refused) {
			status = refused.status;
			answer = error(refused.getMessage());
		} catch (Exception e) {
			status = 500;
			answer = error(e.toString());
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private JSONObject distributionRelease(String packageName, String apiToken) throws Exception {
		Release release = newest(packageName);
		if (!release.apiToken.equals(apiToken)) {
			throw new Refused(401, "invalid api_token");
		}
		return new JSONObject().put("version", String.valueOf(release.versionCode))
				.put("versionShort", release.versionName).put("changelog", release.changelog)
				.put("installUrl", release.downloadUrl);
	}

	private JSONObject storeRelease(String packageName) throws Exception {
		Release release = newest(packageName);
		JSONObject apk = new JSONObject().put("versionName", release.versionName)
				.put("versionCode", release.versionCode)
				.put("downloadUrl", new JSONObject().put("url", release.downloadUrl));
		return new JSONObject().put("app",
				new JSONObject().put("changelog", release.changelog).put("latestApk", apk));
	}

	private synchronized Release newest(String packageName) throws Refused {
		Release newest = null;
		for (Release release : releases) {
			if (release.packageName.equals(packageName)
					&& (newest == null || release.versionCode > newest.versionCode)) {
				newest = release;
			}
		}
		if (newest == null) {
			throw new Refused(404, "app not found: " + packageName);
		}
		return newest;
	}

	private JSONObject report(String body, boolean crash) throws Exception {
		JSONObject report = new JSONObject(body);
		String ts = report.optString("ts");
		String sign = md5(ts + md5(report.optString("key") + "block")).substring(8, 12);
		if (!sign.equals(report.optString("sign"))) {
			throw new Refused(400, "sign does not match ts and key");
		}
		synchronized (this) {
			if (!crash) {
				initReports.add(report);
			} else if (crashReports.containsKey(report.optString("request_id"))) {
				return error("request_id repeated");
			} else {
				crashReports.put(report.optString("request_id"), report);
			}
		}
		return new JSONObject().put("status", "ok");
	}

	private static JSONObject error(String message) {
		try {
			return new JSONObject().put("errors", message);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String query(String rawQuery, String name) {
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] parts = pair.split("=", 2);
				if (parts.length == 2 && parts[0].equals(name)) {
					return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}

	private static String read(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, digest));
	}
}
