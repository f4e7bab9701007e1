package im.fir.sdk.utils;

import android.util.Log;

/**
 * Sends log lines to Android Log. debug and debugLog behave the same: they log under FIR_SDK only
 * while debugEnabled is true. Error lines are always logged.
 */
public final class FirLog {
    public static boolean debugEnabled = false;

    public static void debug(String info) {
        if (debugEnabled) {
            Log.d("FIR_SDK", info);
        }
    }

    public static void debugLog(String info) {
        if (debugEnabled) {
            Log.d("FIR_SDK", info);
        }
    }

    public static void errorWithTag(String tag, String info) {
        Log.e(tag, info);
    }
    
    public static void error(String text){
    	Log.e("FIR_SDK", text);
    }
}
