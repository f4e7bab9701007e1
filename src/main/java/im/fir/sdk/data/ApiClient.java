package im.fir.sdk.data;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import im.fir.sdk.callback.FIRResultCallback;
import im.fir.sdk.version.AppVersion;

import org.apache.http.HttpEntity;

/**
 * Talks to the crash service, the distribution service and the app store.
 */
public final class ApiClient {

	/**
	 * Base address of the crash service, which takes init and crash reports.
	 */
	public static String CRASH_URL = "https://crash.example.com";

	/**
	 * Base address of the distribution service, which answers an app's latest release.
	 */
	public static String FIR_VERSION_URL = "https://api.example.com";

	/**
	 * Base address of the app store, which answers an app's latest apk.
	 */
	public static String APP_STORE_URL = "https://store.example.com";

	private static final String JSON_TYPE = "application/json";

	private static ApiClient instance;

	private final AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * Created lazily on first use. It is synchronized so that two threads never make two
	 * instances, and every request shares the one AsyncHttpClient.
	 */
	public static synchronized ApiClient getInstance() {
		if (instance == null) {
			instance = new ApiClient();
		}
		return instance;
	}

	/**
	 * post the init report
	 */
	public void send(Context context, HttpEntity entity, FIRResultCallback callback) {
		// The base address is read on each call, so reassigning it (as the tests do) redirects
		// every later request.
		client.post(context, CRASH_URL + "/init", entity, JSON_TYPE, callback);
	}

	/**
	 * post one saved crash report
	 */
	public void upload(Context context, HttpEntity entity, FIRResultCallback callback) {
		client.post(context, CRASH_URL + "/crashes", entity, JSON_TYPE, callback);
	}

	/**
	 * ask for the latest release of appId: the distribution service with apiToken for
	 * AppVersion.FIR_VERSION, the app store by package name for AppVersion.APP_STORE_VERSION
	 */
	public void checkVersion(FIRResultCallback callback, String appId, String apiToken, int type) {
		// Any type other than FIR_VERSION goes to the app store, and apiToken is ignored there.
		if (type == AppVersion.FIR_VERSION) {
			RequestParams params = new RequestParams();
			params.put("api_token", apiToken);
			// Sends, for example, FIR_VERSION_URL + "/latest/im.fir.example?api_token=..." with
			// appId as the last path segment.
			client.get(FIR_VERSION_URL + "/latest/" + appId, params, callback);
		} else {
			client.get(APP_STORE_URL + "/apps/" + appId, callback);
		}
	}
}
