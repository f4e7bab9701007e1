/*
 * Static holder for the app's name, build, version and id. Callers fill the fields first; toJson
 * then copies their current values into a JSON object.
 */
package im.fir.sdk.module;

import android.os.Bundle;

import im.fir.sdk.utils.JsonUtils;

import org.json.JSONObject;

public final class AppInfo {
	public static String appName;
	public static String build;
	public static String version;
	public static String appId;
	
	
	/**
	 * Goes through a Bundle so that JsonUtils.bundleToJson builds the object. A field that was
	 * never set still gets its key, with a null value.
	 */
	public static JSONObject toJson(){
		Bundle appData=new Bundle();
		appData.putString("app_name", appName);
		appData.putString("build", build);
		appData.putString("version", version);
		appData.putString("app_id", appId);

		return JsonUtils.bundleToJson(appData);
	}
}
