/*
 * Removes one saved crash report, named by its request id, from the crashLog directory under the
 * handler's context files dir; a missing path or a directory there is left as it is.
 */
package im.fir.sdk.crash;

import im.fir.sdk.utils.FirLog;

import java.io.File;

final class DeleteCrashFileTask implements Runnable {

	final CrashHandler crashHandler;
	final String logFileName;
	
	DeleteCrashFileTask(CrashHandler crashHandler,String requestId) {
		this.crashHandler = crashHandler;
		this.logFileName = requestId;
	}

	@Override
	public final void run() {
		String path = crashHandler.context.getFilesDir() + "/" + "crashLog/"
				+ logFileName;

		FirLog.debug(path);
		File file2Delete = new File(path);
		if (file2Delete.exists() && file2Delete.isFile()) {
			file2Delete.delete();
		}
	}
}
