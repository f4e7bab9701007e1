package im.fir.sdk;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

import im.fir.sdk.callback.VersionCheckCallback;
import im.fir.sdk.crash.CrashHandler;
import im.fir.sdk.data.ApiClient;
import im.fir.sdk.module.AppInfo;
import im.fir.sdk.module.CrashInfo;
import im.fir.sdk.utils.DeviceCollector;
import im.fir.sdk.utils.FirLog;
import im.fir.sdk.utils.Md5Utils;
import im.fir.sdk.utils.TokenUtils;
import im.fir.sdk.version.AppVersion;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the FIR.im service main interface
 * 
 */
public class FIR {

	/**
	 * SDK version.
	 */
	public static String                SDK_VERSION        = "1.2.6";
	
	@SuppressWarnings("rawtypes")
	private static Map					globalMap;

	private static CrashHandler handler;

	public static String GENERAL_KEY;
	public static String				OID;

	/**
	 * Initialize FIR SDK
	 * 
	 * @param context
	 *            The activity context
	 */
	public static void init(Context context) {
		// The crash handler and the custom-value map exist only after a key passes the check in
		// initSdk; until then the customize methods below do nothing.
		if (initSdk(context)) {
			// uncaughtException error handler
			handler = new CrashHandler(context);
			globalMap = new HashMap<String, String>();
		}else{
			FirLog.error("init sdk error");
		}
	}


	
	
	
	
	/**
	 * When you enter the  Activity into the FIR.im check for updates
	 * 
	 * @param context
	 * @param firAppToken
	 */
	public static void checkForUpdateInFIR(Context context,String firAppToken,VersionCheckCallback callback) {
		AppVersion.checkFIRVersion(context,DeviceCollector.getVersionInfo(context).getString("package_Name"),firAppToken, callback);
	}
	
	
	/**
	 * When you enter the  Activity into the Play app store check for updates
	 * 
	 * @param context
	 */
	public static void checkForUpdateInAppStore(Context context,VersionCheckCallback callback) {
		AppVersion.checkStoreVersion(context,DeviceCollector.getVersionInfo(context).getString("package_Name"), callback);
	}
	
	
	
	/**
	 * Initialize the FIR.im SDK
	 * 
	 * @param context
	 *            The activity context
	 */
	private static boolean initSdk(Context context) {

		// A key set directly on GENERAL_KEY before init takes precedence over the manifest
		// meta-data.
		if(GENERAL_KEY == null){
			GENERAL_KEY = DeviceCollector.getMetaData(context, "BUG_HD_SDK_GENERAL_KEY");
		}
		
		
		if (GENERAL_KEY == null||GENERAL_KEY.equals("")||GENERAL_KEY.equals("YOUR_GENERAL_KEY")) {
			FirLog.error("Please enter your general_key,init error!");
			return false;
		}

		// The key must be at least 32 characters or substring throws; the first 16 characters are
		// checked against the last 16.
		String firstOID = GENERAL_KEY.substring(0, 16);
		String lastOID = GENERAL_KEY.substring(16, 32);

		// The key is valid only when characters 16 to 32 of the MD5 of the first half plus "block"
		// equal the key's second half.
		String oidMD5 = Md5Utils.md5(firstOID + "block").substring(16, 32);
		boolean isValid = lastOID.equals(oidMD5);

		if (isValid) {
			// The init request is sent only for a key that passed the check, before the crash
			// handler is installed.
			sendRequest(context, GENERAL_KEY);
			return true;
		} else {
			FirLog.error("invaild general_key,init error!");
			return false;
		}
	}
	
	
	
	/**
	 * add how many user information you need
	 * 
	 */
	
	public static void addCustomizeValue(String key,String value){
		try {
			// Null values are stored as the text "null" so the entry still appears in crash
			// reports.
			if (value == null) {
				value = "null";
			}
			// Before init, globalMap is null and the exception is caught here, so the value is
			// silently dropped.
			globalMap.put(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * remove how many user information you need
	 * 
	 */
	
	public static void removeCustomizeValue(String key){
		// Before a successful init, globalMap is still null and there is nothing to remove.
		if(key!=null&&globalMap!=null&&globalMap.keySet().contains(key)){
			getCustomizeValue().remove(key);
		}
	}
	
	/**
	 * remove all user information 
	 * 
	 */	
	public static void removeAllCustomizeValue() {
		if (globalMap != null) {
			getCustomizeValue().clear();
		}
	}
	
	/**
	 * Returns the live map, not a copy; callers that change it change what later crash reports
	 * carry.
	 */
	public static Map getCustomizeValue(){
		return globalMap;
	}
	
	
	
	
	/**
	 * send the init request to FIR.im
	 * 
	 */
	private static void sendRequest(Context context, String generalKey) {
		// May be null when JSON building fails, and StringEntity is then given null.
		String data = buildCrashData(context);

		ApiClient client = ApiClient.getInstance();
		try {
			client.send(context, new StringEntity(data),
					new InitCallback());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	
	
	/**
	 * output the log
	 * 
	 */
	public static void setDebug(boolean isOpen) {
		FirLog.debugEnabled = isOpen;
	}

	
	
	/**
	 * build the request data for Fir.im
	 * 
	 */
	private static String buildCrashData(Context context) {

		try {

			JSONObject deviceInfo = DeviceCollector.getDeviceInfo(context);
			AppInfo.appId = context.getPackageName();
			AppInfo.build = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode + "";
			AppInfo.version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;

			JSONObject appInfo = AppInfo.toJson();
			JSONObject crashInfo = CrashInfo.toJson();

			// The timestamp is in seconds and the same value goes into both "ts" and the
			// signature.
			long currentTime = System.currentTimeMillis() / 1000;

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("app", appInfo);
			jsonObject.put("crash", crashInfo);
			jsonObject.put("device", deviceInfo);
			jsonObject.put("ts", String.valueOf(currentTime));
			jsonObject.put("key", GENERAL_KEY);
			jsonObject.put("request_id", UUID.randomUUID().toString());
			jsonObject.put("sign",
					TokenUtils.makeToken(String.valueOf(currentTime), GENERAL_KEY));

			FirLog.debugLog(jsonObject.toString());
			return jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		// Returned only after a JSON or package lookup failure.
		return null;
	}
}
