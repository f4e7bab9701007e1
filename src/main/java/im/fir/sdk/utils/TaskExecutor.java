/*
 * Starts an AsyncTask on AsyncTask's shared thread pool rather than its serial executor.
 */
package im.fir.sdk.utils;

import android.os.AsyncTask;

public final class TaskExecutor {
	@SuppressWarnings("unchecked")
	public static void execute(AsyncTask task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
