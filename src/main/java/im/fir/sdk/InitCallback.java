/*
 * Handles the reply to the start-up request FIR sends once its key checks out, logging a
 * successful body in debug output.
 */
package im.fir.sdk;

import im.fir.sdk.callback.FIRResultCallback;
import im.fir.sdk.utils.FirLog;

final class InitCallback extends FIRResultCallback{

	@Override
	public final void start() {

	}

	@Override
	public final void finish() {

	}

	@Override
	public final void onSuccess(String content) {
		FirLog.debugLog("init success: "+content);
	}

	@Override
	public final void onFailure(String errorMsg, int stateCode) {

	}
	
}
