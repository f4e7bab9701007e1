/*
 * Collects device and app facts for a report: root markers, storage, memory, orientation, network,
 * device id, screen size, top activity and the debuggable flag. The sources are the filesystem,
 * Android system services and reflection on Build. getDeviceInfo calls the private helpers, writes
 * each result into the static SystemInfo fields and then reads those fields back into a Bundle
 * that becomes JSON. The SystemInfo fields are shared state, so each call to getDeviceInfo
 * overwrites the values from the call before it.
 */
package im.fir.sdk.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;

import im.fir.sdk.module.SystemInfo;

import org.json.JSONObject;

public final class DeviceCollector {
	/**
	 * Returns true if a su binary exists at either fixed path. The result stays false when neither
	 * file exists or when the check throws.
	 */
	private static boolean isRooted() {
        boolean isroot = false;
        try {
            if ((!new File("/system/bin/su").exists())
                    && (!new File("/system/xbin/su").exists())) {
                isroot = false;
            } else {
                isroot = true;
            }
        } catch (Exception e) {
        	FirLog.debug(e.getMessage());
            e.printStackTrace();
        }
        return isroot;
    }
	
	/**
	 * Uses mounted external storage if there is one and the data partition otherwise. Both sizes
	 * are stored in KB as strings, and the method returns null if any step throws.
	 */
	private static Bundle getStorageInfo() {
		try {
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			Bundle storageInfo=new Bundle();
			if (sdCardExist) {
				File sdcardDir = Environment.getExternalStorageDirectory();
				StatFs sf = new StatFs(sdcardDir.getPath());
				long blockSize = sf.getBlockSize();
				long totalBlocks = sf.getBlockCount();
				// For example, blockSize 4096 and 1,000,000 blocks give 4,096,000,000 / 1024 =
				// 4,000,000 KB. The multiply is done in long, so large volumes do not overflow.
				storageInfo.putString("total_space", (totalBlocks * blockSize / 1024) + "");
				long availCount = sf.getAvailableBlocks();
				storageInfo.putString("free_space", (availCount * blockSize / 1024) + "");
				return storageInfo;
			} else {
				File rootDir = Environment.getDataDirectory();
				StatFs sf = new StatFs(rootDir.getPath());
				long blockSize = sf.getBlockSize();
				long totalBlocks = sf.getBlockCount();
				long availCount = sf.getAvailableBlocks();
				storageInfo.putString("total_space", (totalBlocks * blockSize / 1024) + "");
				storageInfo.putString("free_space", (availCount * blockSize / 1024) + "");
				
				// This debug line reports the available space in MB, not KB, and only on the
				// data-partition branch.
				FirLog.debug("可用的block数目：:" + availCount + ",可用大小:" + availCount * blockSize / 1024 / 1024 + "M");
				return storageInfo;
			}
		} catch (Exception e) {
			FirLog.error(e.toString());
		}
		
		return null;
	}
	
	/**
	 * Returns the memory the system reports as available, in KB, or -1 if the service call throws.
	 */
	private static long getFreeMemory(Context context) {
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();   
		    activityManager.getMemoryInfo(memoryInfo);
			// The shift by 10 divides by 1024. For example, 2,147,483,648 bytes >> 10 gives
			// 2,097,152 KB.
			return memoryInfo.availMem >>10;
		} catch (Exception e) {
			return -1;
		}
	}
	
	// Parses the number of kB from the first line of /proc/meminfo
	@SuppressWarnings("resource")
	private static long getTotalMemory() {
	    String memInfoPath = "/proc/meminfo"; 
	    String line=null;
	    BufferedReader reader=null;
	    try{
	    	reader = new BufferedReader(new FileReader(memInfoPath), 8);
		    line = reader.readLine();
		    // A first line such as "MemTotal:   3882560 kB" is cut between the ':' and the first
		    // 'k', then trimmed, giving 3882560. Only file-not-found and I/O errors lead to the -1
		    // return below.
		    int totalMemory = Integer.parseInt(line.substring(line.indexOf(':') + 1, line.indexOf('k')).trim()); 
		    return totalMemory;
	    } catch (FileNotFoundException e) {    
	    	e.printStackTrace();
	    } catch (IOException e) {  
	        e.printStackTrace();
	    } finally{
	    	if(reader!=null){
	    		try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    }

	    return -1;
	}
	
	/**
	 * Scans Build's declared fields for one named is_debuggable, ignoring case, and reads its
	 * static value. The value is parsed through its string form. An error on one field is logged
	 * and the scan goes on, and the result is false if no field matches.
	 */
	private static boolean isDebuggable(){
		Field[] fields=Build.class.getDeclaredFields();
 		for (Field field : fields) {
			try{
				if (!field.getName().equalsIgnoreCase("is_debuggable")) continue;
 				field.setAccessible(true);
				Object object = field.get(null);
 				return Boolean.parseBoolean(object.toString());
			}catch (Exception e) {
	 			FirLog.errorWithTag("OsInfoUtil",e.toString());
			}
		}
 		return false;
	}
	
	/**
	 * Returns versionName, versionCode and package name under the keys version_Name, version_Code
	 * and package_Name. The Bundle is empty if no PackageInfo comes back, and the method returns
	 * null if the package is not found.
	 */
	public static Bundle getVersionInfo(Context context) {
		Bundle versionData=new Bundle();
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (packageInfo != null) {
				// A missing versionName is stored as the literal text "null", so the key is always
				// filled.
				String version_Name = packageInfo.versionName == null ? "null"
						: packageInfo.versionName;
				String version_Code = packageInfo.versionCode + "";
				String package_Name = packageInfo.applicationInfo.packageName;
				
				versionData.putString("version_Name", version_Name);
				versionData.putString("version_Code", version_Code);
				versionData.putString("package_Name", package_Name);
			}
			return versionData;
		} catch (NameNotFoundException e) {
			FirLog.error(e.toString());
		}
		return null;
	}
	
	/**
	 * Reads one manifest meta-data value as a string. For example, an integer value of 42 comes
	 * back as "42". Both a missing package and a missing key log an error and return "".
	 */
	public static String getMetaData(Context mContext,String Key){ 
	    Object metaValue = null; 
	    PackageManager packageManager = mContext.getPackageManager(); 
	    try { 
	        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);  
	        if(applicationInfo != null && applicationInfo.metaData != null) {
	            metaValue = applicationInfo.metaData.get(Key); 
	        } 
	    } catch (NameNotFoundException e) { 
			FirLog.error("init FIRSdk error, please edit your secretKey or appid in Manifest");
			return "";
	    } 
	    if(metaValue == null){
	    	FirLog.error("init FIRSdk error, please edit your secretKey or appid in Manifest");
	    	return "";
	    }else{
	    	return metaValue.toString();
	    }
	} 
	
	@SuppressWarnings("deprecation")
	public static JSONObject getDeviceInfo(Context context) {
		boolean isRooted = isRooted();
		
		// When getStorageInfo returns null, SystemInfo keeps its earlier totalSpace and freeSpace
		// values. Those earlier values are still written into the Bundle below.
		Bundle storageData = getStorageInfo();
		if (storageData != null) {
			String totalSpace= storageData.getString("total_space");
			String freeSpace = storageData.getString("free_space");
			SystemInfo.totalSpace=totalSpace;
			SystemInfo.freeSpace=freeSpace;
		} 
		long freeMemory = getFreeMemory(context);
		long totalMemory = getTotalMemory();
			
		JSONObject responseData;
        
		// Only ROTATION_0 and ROTATION_90 are mapped. ROTATION_180 and ROTATION_270 leave the
		// value as "".
		String portrait ="";
		int orientation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
		if (orientation == Surface.ROTATION_0) {
			FirLog.debug("当前手机处于竖屏");
			portrait ="portrait";
		} else if (orientation == Surface.ROTATION_90) {
			FirLog.debug("当前手机处于横屏");
			portrait = "landscape";
		}

		String networkType = NetworkUtils.getNetworkType(context);

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		
		// The SystemInfo fields must be set before the Bundle is built, because the Bundle is
		// filled from these fields and not from the local variables.
		SystemInfo.osVersion=Build.VERSION.RELEASE;
        SystemInfo.isRooted=isRooted;
        SystemInfo.freeRam=String.valueOf(freeMemory);
        SystemInfo.portrait=portrait;
        SystemInfo.totalRam=String.valueOf(totalMemory);
        SystemInfo.networkType=networkType;
        SystemInfo.deviceId=deviceId;
        SystemInfo.resolution=getResolution(context);
        SystemInfo.className=getCurrentClassName(context);
        SystemInfo.brand=Build.BRAND;
        SystemInfo.subBrand=Build.MODEL;
        SystemInfo.isDebuggable=isDebuggable();
        
        
        Bundle deviceData=new Bundle();
        deviceData.putString("os_version", SystemInfo.osVersion); 
        deviceData.putBoolean("is_rooted", SystemInfo.isRooted); 
        deviceData.putString("os_type", "android");
        
        deviceData.putString("brand", SystemInfo.brand); 
        deviceData.putString("sub_brand", SystemInfo.subBrand); 
		deviceData.putString("total_space", SystemInfo.totalSpace); 
		deviceData.putString("free_space", SystemInfo.freeSpace); 
		deviceData.putString("free_ram", SystemInfo.freeRam); 
		deviceData.putString("portrait", SystemInfo.portrait);
		deviceData.putString("total_ram", SystemInfo.totalRam);
        deviceData.putString("network_type", SystemInfo.networkType);
        deviceData.putString("device_id", SystemInfo.deviceId);
        deviceData.putString("resolution", SystemInfo.resolution);
        deviceData.putString("class_name", SystemInfo.className);
        deviceData.putBoolean("is_debuggable", SystemInfo.isDebuggable);
        responseData=JsonUtils.bundleToJson(deviceData);
		
		return responseData;
	}
	
	/**
	 * Builds the text width*height in pixels from the default display, for example "1080*1920".
	 */
	private static String getResolution(Context context) {
		String resolution = "";
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE));
		windowManager.getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		resolution = width + "*" + height;
		return resolution;
	}
	
	@SuppressWarnings("deprecation")
	private static String getCurrentClassName(Context context){
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);  
		// Takes the top activity of the first running task, so it needs at least one task in the
		// list. getShortClassName starts with "." when the class is in the app's own package, so
		// "com.example" plus ".MainActivity" joins into the full name.
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity; 
		return cn.getPackageName()+cn.getShortClassName();
	}
}
