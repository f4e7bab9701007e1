/*
 * Installs itself as the process-wide handler for uncaught exceptions and keeps the previous
 * handler to pass each crash on to. When a thread dies, it builds a signed JSON report and saves
 * it under filesDir/crashLog, in a file named by a fresh request id, before delegating. Saved
 * reports are sent the next time this class is constructed, if any network is connected.
 * CrashSendCallback and DeleteCrashFileTask then remove the file for that request id once the
 * server's answer allows.
 */
package im.fir.sdk.crash;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.util.Log;

import im.fir.sdk.FIR;
import im.fir.sdk.data.ApiClient;
import im.fir.sdk.module.AppInfo;
import im.fir.sdk.module.CrashInfo;
import im.fir.sdk.utils.DeviceCollector;
import im.fir.sdk.utils.FirLog;
import im.fir.sdk.utils.JsonUtils;
import im.fir.sdk.utils.Md5Utils;
import im.fir.sdk.utils.TokenUtils;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.apache.http.entity.StringEntity;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the FIR.im exception handling module
 * 
 */
public final class CrashHandler implements UncaughtExceptionHandler {

	/**
	 * Handler installed before this one; each crash is passed on to it after the report is saved,
	 * when it is not null.
	 */
	private UncaughtExceptionHandler defaultHandler;
	/**
	 * Package-visible so DeleteCrashFileTask can find the crashLog directory through it.
	 */
	Context					 context;

	public CrashHandler(Context context) {
		this.context = context;

		// The existing handler must be captured before it is replaced, otherwise the chain to it
		// would be lost.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);

		// Reports left from earlier crashes are sent at start-up, because at crash time they are
		// only written to disk.
		uploadCrashLogs();
	}

	/**
	 * catch exception
	 * 
	 */
	@Override
	public final void uncaughtException(Thread t, Throwable e) {
		try {
			if (e != null) {
				// save the crash log to file before sending
				String requestId = UUID.randomUUID().toString();
				// The same request id names the file and goes into the report, so a server reply
				// can be matched back to the file to delete.
				String body = buildCrashReport(e, requestId);

				FirLog.debugLog("crash---> " + body);

				// Only saved here; sending happens from uploadCrashLogs on a later construction.
				writeToFile(requestId, body);
			}

			if (defaultHandler != null) {
				defaultHandler.uncaughtException(t, e);
			}else{
				FirLog.error("FirCrashHandler is disable,please check.");
			}
		} catch (Throwable throwable) {
			// If saving the report fails, the previous handler still gets the crash.
			if (defaultHandler != null) {
				defaultHandler.uncaughtException(t, e);
			}
		}

	}

	/**
	 * get info from the Throwable
	 * 
	 */
	private static String getStackTraceString(Throwable tr) {
		StringWriter sw = new StringWriter();

		PrintWriter pw = new PrintWriter(sw);
		tr.printStackTrace(pw);
		pw.close();

		return sw.toString();
	}

	/**
	 * read crash logs from local
	 * 
	 */
	private HashMap readCrashLogs() {
		// Maps each file name in crashLog, which is a request id, to its UTF-8 contents. An absent
		// directory gives an empty map, and an IO error returns whatever was read before it.
		HashMap crashLogs = new HashMap();
		try {

			String dir_path = context.getFilesDir() + "/" + "crashLog";
			Log.e("path", dir_path);
			File dir = new File(dir_path);
			if (dir.exists()) {
				File[] files = dir.listFiles();
				if (files.length > 0) {

					// read files
					for (int i = 0; i < files.length; i++) {

						String fileName = files[i].getName();
						FileInputStream fis = new FileInputStream(dir_path
								+ "/" + fileName);
						DataInputStream dis = new DataInputStream(fis);
						byte[] buffer = new byte[dis.available()];
						dis.read(buffer);
						String logBody = EncodingUtils.getString(buffer,
								"UTF-8");
						fis.close();

						crashLogs.put(fileName, logBody);
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return crashLogs;
	}

	/**
	 * upload crash logs to FIR.im
	 * 
	 */
	private void uploadCrashLogs() {

		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = manager.getAllNetworkInfo();
		boolean isConnected = false;
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				// A single interface in the CONNECTED state counts as online; with none, the saved
				// reports stay on disk for a later try.
				if (info[i].getState() == State.CONNECTED) {
					isConnected = true;
					break;
				}
			}
		}
		
		if(!isConnected){
			FirLog.errorWithTag("CrashHandler", "please check your network");
			return;
		}
		

		HashMap logs = readCrashLogs();
		Iterator iter = logs.keySet().iterator();

		ApiClient client = ApiClient.getInstance();
		while (iter.hasNext()) {
			Object key = iter.next();
			String body = (String) logs.get(key);
			FirLog.debugLog(body);
			try {
				// The file name is passed as the request id, so the callback deletes exactly this
				// report.
				client.upload(context, new StringEntity(body),
						new CrashSendCallback(this,(String) key));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * write error log to local
	 * 
	 */
	private void writeToFile(String requestId, String body) {
		try {

			// Same directory that readCrashLogs and DeleteCrashFileTask use; mkdirs creates it on
			// the first crash.
			String local_path = context.getFilesDir() + "/" + "crashLog/";
			File dirFile = new File(local_path);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}

			String file_path = local_path + requestId;

			try {
				OutputStream out = new BufferedOutputStream(
						new FileOutputStream(file_path, true));
				out.write(body.getBytes());
				out.flush();
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();

			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			FirLog.error("an error occured while writing file... " + e);
		}
	}

	/**
	 * build crash data for FIR.im
	 * 
	 */
	private String buildCrashReport(Throwable e, String requestId) {

		try {

			JSONObject deviceInfo = DeviceCollector.getDeviceInfo(context);

			AppInfo.appId = context.getPackageName();
			AppInfo.build = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode + "";
			AppInfo.version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;

			JSONObject appInfo = AppInfo.toJson();

			String stackTrace = getStackTraceString(e);

			CrashInfo.title = e.toString();
			CrashInfo.stack = stackTrace;
			// The hash covers the stack trace, build and version, so the same crash in the same
			// build yields the same md5.
			CrashInfo.md5 = Md5Utils.md5(stackTrace + AppInfo.build
					+ AppInfo.version);

			JSONObject crashInfo = CrashInfo.toJson();

			long currentTime = System.currentTimeMillis() / 1000;

			JSONObject jsonObject = new JSONObject();
			
			// Custom values added through FIR.addCustomizeValue are included only when there are
			// some.
			if(getCustomizeJson()!=null && getCustomizeJson().length()>0){
				jsonObject.put("customize", getCustomizeJson());
			}
			
			jsonObject.put("app", appInfo);
			jsonObject.put("crash", crashInfo);
			jsonObject.put("device", deviceInfo);
			jsonObject.put("ts", String.valueOf(currentTime));
			jsonObject.put("key", FIR.GENERAL_KEY);
			jsonObject.put("request_id", requestId);
			// The signature is made from the same ts string sent in the body, together with the
			// general key.
			jsonObject.put("sign",
					TokenUtils.makeToken(String.valueOf(currentTime),
							FIR.GENERAL_KEY));
			return jsonObject.toString();
		} catch (JSONException error) {
			error.printStackTrace();
		} catch (NameNotFoundException error) {
			error.printStackTrace();
		}

		return null;
	}
	
	
	/**
	 * build Customize data for FIR.im
	 * 
	 */
	private static JSONObject getCustomizeJson(){
		try {
			// Any exception from the conversion drops the customize section instead of losing the
			// whole report.
			return JsonUtils.mapToJson(FIR.getCustomizeValue());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}	
	}
}
