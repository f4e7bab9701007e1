/*
 * Static holder for one crash's title, md5 and stack. The fields are set first, and toJson then
 * copies their current values into JSON.
 */
package im.fir.sdk.module;

import android.os.Bundle;

import im.fir.sdk.utils.JsonUtils;

import org.json.JSONObject;

public final class CrashInfo {
	public static String title;
	public static String md5;
	public static String stack;
	
	
	public static JSONObject toJson(){
		Bundle crashData=new Bundle();
		crashData.putString("title", title);
		crashData.putString("md5", md5);
		crashData.putString("stack", stack);

		return JsonUtils.bundleToJson(crashData);
	}
}
