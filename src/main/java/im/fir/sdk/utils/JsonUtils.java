package im.fir.sdk.utils;

import android.os.Bundle;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
	/**
	 * Copies each Bundle key and value into a new JSONObject. A JSONException, such as one raised
	 * by a non-finite double, makes the method return null and drops the whole object.
	 */
	public static JSONObject bundleToJson(Bundle dataBundle) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			Set<String> dataSet = dataBundle.keySet();
			Iterator iter = dataSet.iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				jsonObject.put(key, dataBundle.get(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return jsonObject;
	}
	
	/**
	 * Casts every key and value to String, so a map holding other types throws ClassCastException.
	 * A put that fails is logged and skipped, and the other entries are still copied.
	 */
	public static JSONObject mapToJson(Map hashMap){
		JSONObject jsonData=new JSONObject();
		Iterator<Entry> it = hashMap.entrySet().iterator(); 
		while (it.hasNext()) { 
			Entry entry = it.next();  
			String key = (String) entry.getKey(); 
			String value = (String) entry.getValue(); 
			try {
				jsonData.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
		return jsonData;
	}
}
