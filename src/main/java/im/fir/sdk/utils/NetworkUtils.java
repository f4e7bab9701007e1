package im.fir.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
	/**
	 * the type of the active network, such as WIFI or MOBILE, or "none" without one
	 */
	public static String getNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no network, getActiveNetworkInfo gives null. A network that is present but not
		// connected also counts as "none".
		if (info == null || !info.isConnected()) {
			return "none";
		}
		return info.getTypeName();
	}
}
