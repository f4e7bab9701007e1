package im.fir.sdk.callback;

import im.fir.sdk.version.AppVersion;

/**
 * @category fir
 * 
 */
public interface VersionCheckCallback {

	/**
	 * version check success
	 * 
	 * @param appVersion
	 * @param isUpdate
	 *            is up date
	 */
	public void onSuccess(AppVersion appVersion, boolean isUpdate);

	/**
	 * version check exception
	 * 
	 * @param e
	 *            exception
	 */
	public void onFail(String e,int code);

	/**
	 * version check error
	 * 
	 * @param e
	 *            error
	 */
	public void onError(Exception e);

	/**
	 * before version check
	 */
	public void onStart();

	/**
	 * after version check
	 */
	public void onFinish();

}
