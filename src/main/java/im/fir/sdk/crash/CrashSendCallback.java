/*
 * Deletes the saved crash file for one request id, on a separate thread, when the upload's answer
 * shows the report need not be sent again.
 */
package im.fir.sdk.crash;

import im.fir.sdk.callback.FIRResultCallback;
import im.fir.sdk.utils.FirLog;

import org.json.JSONException;
import org.json.JSONObject;

final class CrashSendCallback extends FIRResultCallback{
	
	final CrashHandler crashHandler;
	final String requestId;
	
	CrashSendCallback(CrashHandler crashHandler,String requestId){
		this.crashHandler = crashHandler;
		this.requestId = requestId;
	}

	@Override
	public final void start() {
	
	}

	@Override
	public final void finish() {
	
	}

	@Override
	public final void onSuccess(String content) {
		JSONObject obj;
		try {
			// A body that is not a JSON object is only logged, and the file is kept.
			obj = new JSONObject(content);
			FirLog.debug("send crash success"+content);
			// The file is deleted on status ok or when the server reports the request_id as
			// repeated; any other body keeps it.
			if (obj.has("status")&& obj.getString("status").equals("ok")) {
				new Thread(new DeleteCrashFileTask(crashHandler,requestId)).start();
			}else if(obj.has("errors")&& obj.getString("errors").equals("request_id repeated")){
				new Thread(new DeleteCrashFileTask(crashHandler,requestId)).start();	
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onFailure(String errorMsg, int stateCode) {

		// Failures below status 500 delete the file; server errors keep it for another try.
		if (stateCode < 500) {
			new Thread(new DeleteCrashFileTask(crashHandler,requestId)).start();
		}
		FirLog.debug("StateCode---->" + stateCode + "   errorMsg" + errorMsg);
	}
	
}
