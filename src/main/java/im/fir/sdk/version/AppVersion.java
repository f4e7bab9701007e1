/*
 * Asks a remote version service for the latest release of an app, turns the JSON reply into an
 * AppVersion, and tells a VersionCheckCallback whether an update should be offered. Both entry
 * points give ApiClient a result callback that passes start, finish and failure straight on to the
 * caller. On success, the body is parsed in an AsyncTask started through TaskExecutor, and
 * onPostExecute then compares it with the installed version read from DeviceCollector. The entry
 * points differ only in the request type they send and in which parser reads the reply, because
 * the two services answer in different JSON layouts.
 */
package im.fir.sdk.version;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import im.fir.sdk.callback.FIRResultCallback;
import im.fir.sdk.callback.VersionCheckCallback;
import im.fir.sdk.data.ApiClient;
import im.fir.sdk.utils.DeviceCollector;
import im.fir.sdk.utils.TaskExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describe :检测版本号，返回AppVersion
 */
public class AppVersion {
    /**
     * type为0时，获取fir版本号
     */
    public static final int FIR_VERSION = 0;
    /**
     * type为1时，获取wandoujia版本号
     */
    public static final int APP_STORE_VERSION = 1;
    /**
     * When the reply omits the version name, the parsers store the literal text "NULL" here rather
     * than null, and the same holds for the URL and changelog; a missing version code becomes 0.
     */
    private String mVersionName;
    private String mUpdateUrl;
    private String mChangeLog;
    private int mVersionCode;

    /**
     * 返回结果回调
     *
     * @param context
     * @param appID
     * @param apptoken
     * @param callback
     */
    public static void checkFIRVersion(final Context context, String appID,
                                       String apptoken, final VersionCheckCallback callback) {
        // FIR_VERSION tells ApiClient which service to query with appID and apptoken, and every
        // outcome of the request reaches the caller only through this anonymous callback.
        ApiClient.getInstance().checkVersion(new FIRResultCallback() {
            @Override
            public void start() {
                callback.onStart();
            }

            @Override
            public void finish() {
                callback.onFinish();
            }

            @Override
            public void onSuccess(final String successStr) {
                TaskExecutor.execute(new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        // 这里解析json获得versionName，versionCode，downloadUrl,changelog
                        // 非UI 线程
                        // A null result means the JSON could not be parsed; onPostExecute turns it
                        // into onError.
                        return buildFIRJson(successStr);
                    }


                    @Override
                    protected void onPostExecute(Object result) {
                        // A null result comes from a parser that hit a JSONException or, for the
                        // store, found no "app" object.
                        if (result != null) {
                            AppVersion version = (AppVersion) result;
                            Bundle versionInfo = DeviceCollector
                                    .getVersionInfo(context);
                            String versionName = versionInfo
                                    .getString("version_Name");
                            // The installed version code is kept as a string in the bundle and
                            // must be a decimal integer for parseInt to return normally.
                            int versionNumber = Integer.parseInt(versionInfo.getString("version_Code"));
                            // 如果本地版本符合最新的版本,不需要提示升级
                            if (version.getVersionCode() <= versionNumber
                                    && TextUtils.equals(versionName, version.getVersionName())) {// UI
                                // 线程
                                callback.onSuccess(version, false);
                            } else {
                                // An update is flagged whenever the names differ, even if the
                                // remote code is lower. Remote 4 "1.0" against local 5 "1.1"
                                // reports true, while remote 5 "1.1" against local 5 "1.1" reports
                                // false.
                                callback.onSuccess(version, true);
                            }
                        } else {
                            callback.onError(new Exception("parse data error"));
                        }
                    }

                });
            }

            @Override
            public void onFailure(String errorMsg, int errorCode) {
                // Network or server failures skip parsing and reach onFail with the service's
                // message and code; onError is only for replies that could not be parsed.
                callback.onFail(errorMsg, errorCode);
            }
        }, appID, apptoken, FIR_VERSION);
    }



    /**
     * 返回结果回调
     *
     * @param context
     * @param pkgName
     * @param callback
     */
    public static void checkStoreVersion(final Context context, String pkgName, final VersionCheckCallback callback) {
        // Queries the store by package name, which goes in the argument slot where checkFIRVersion
        // passes the app ID, with a null token and APP_STORE_VERSION selecting the store service.
        ApiClient.getInstance().checkVersion(new FIRResultCallback() {
            @Override
            public void start() {
                callback.onStart();
            }

            @Override
            public void finish() {
                callback.onFinish();
            }

            @Override
            public void onSuccess(final String successStr) {
                // Parsing uses buildWandoujiaJson because this reply nests the version fields
                // under app.latestApk; the update decision below is the same as in
                // checkFIRVersion.
                TaskExecutor.execute(new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        // 这里解析json获得versionName，versionCode，downloadUrl,changelog
                        // 非UI 线程
                        return buildWandoujiaJson(successStr);
                    }


                    @Override
                    protected void onPostExecute(Object result) {
                        if (result != null) {
                            AppVersion version = (AppVersion) result;
                            Bundle versionInfo = DeviceCollector
                                    .getVersionInfo(context);
                            String versionName = versionInfo
                                    .getString("version_Name");
                            int versionNumber = Integer.parseInt(versionInfo.getString("version_Code"));
                            // 如果本地版本符合最新的版本,不需要提示升级
                            if (version.getVersionCode() <= versionNumber
                                    && TextUtils.equals(versionName, version.getVersionName())) {// UI
                                // 线程
                                callback.onSuccess(version, false);
                            } else {
                                callback.onSuccess(version, true);
                            }
                        } else {
                            callback.onError(new Exception("parse data error"));
                        }
                    }

                });
            }

            @Override
            public void onFailure(String errorMsg, int errorCode) {
                callback.onFail(errorMsg, errorCode);
            }
        }, pkgName, null, APP_STORE_VERSION);
    }

    /**
     * Leaves the strings null and the code 0; only the two parsers fill the fields, through the
     * private setters.
     */
    public AppVersion() {
        super();
    }

    public String getVersionName() {
        return mVersionName;
    }

    /**
     * The setters are private, so outside code can read a parsed version but cannot change it.
     */
    private void setVersionName(String versionName) {
        this.mVersionName = versionName;
    }


    public String getUpdateUrl() {
        return mUpdateUrl;
    }

    private void setUpdateUrl(String updateUrl) {
        this.mUpdateUrl = updateUrl;
    }

    public String getChangeLog() {
        return mChangeLog;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    private void setVersionCode(int versionCode) {
        this.mVersionCode = versionCode;
    }

    private void setChangeLog(String changeLog) {
        this.mChangeLog = changeLog;
    }

    @Override
    public String toString() {
        // Builds a multi-line description of all four fields, showing any "NULL" placeholder as
        // written.
        return "versionName: " + mVersionName + "\n " + " versionCode:" + mVersionCode
                + "\n changeLog: " + mChangeLog + "\n updateUrl: " + mUpdateUrl + " \n";
    }

    /**
     * build FIR json
     *
     * @param json
     * @return
     */
    static AppVersion buildFIRJson(String json) {
        JSONObject jsonObject = null;
        // These are the defaults used when a key is missing or JSON null: the three strings become
        // "NULL" and the version code "0", which parses to 0.
        String changelog = "NULL";
        String versionShort = "NULL";
        String installUrl = "NULL";
        String versionCode = "0";

        try {
            jsonObject = new JSONObject(json);
            if (jsonObject.has("changelog") && !jsonObject.isNull("changelog")) {
                changelog = jsonObject.getString("changelog");
            }

            if (jsonObject.has("versionShort") && !jsonObject.isNull("versionShort")) {
                versionShort = jsonObject.getString("versionShort");
            }

            if (jsonObject.has("installUrl") && !jsonObject.isNull("installUrl")) {
                installUrl = jsonObject.getString("installUrl");
            }
            if (jsonObject.has("version") && !jsonObject.isNull("version")) {
                // The build number arrives as "version" and is read as a string. getString also
                // coerces a numeric 12 to "12", so either form gives code 12 below.
                versionCode = jsonObject.getString("version");
            }

            // Only JSONException is caught below, so the version text must be a decimal integer
            // for this parse to return normally.
            int versionCodeLast = Integer.parseInt(versionCode);
            AppVersion appVersionInfo = new AppVersion();
            appVersionInfo.setChangeLog(changelog);
            appVersionInfo.setUpdateUrl(installUrl);
            appVersionInfo.setVersionCode(versionCodeLast);
            appVersionInfo.setVersionName(versionShort);
            return appVersionInfo;
        } catch (JSONException e) {
            // A malformed reply is printed here and then ends in the null return.
            e.printStackTrace();
        }
        return null;

    }

    static AppVersion buildWandoujiaJson(String json) {
        JSONObject jsonObject = null;
        JSONObject jsonApp = null;
        JSONObject jsonLatestApk = null;
        JSONObject jsonDownloadUrl = null;

        // These are the same "NULL" and 0 defaults used by buildFIRJson, applied to keys missing
        // inside latestApk or app.
        String changelog = "NULL";
        String versionName = "NULL";
        String installUrl = "NULL";
        int versionCode = 0;


        try {
            jsonObject = new JSONObject(json);
            // When "app" is missing or null, the store does not list the package, and null is
            // returned so that the caller gets onError rather than an update.
            if (jsonObject.has("app") && !jsonObject.isNull("app")) {
                jsonApp = jsonObject.getJSONObject("app");
                // Once "app" is present, "latestApk" is required: getJSONObject throws
                // JSONException if it is absent or not an object, and the method then returns
                // null.
                jsonLatestApk = jsonApp.getJSONObject("latestApk");


                if (jsonLatestApk.has("versionName") && !jsonLatestApk.isNull("versionName")) {
                    versionName = jsonLatestApk.getString("versionName");
                }

                if (jsonLatestApk.has("downloadUrl") && !jsonLatestApk.isNull("downloadUrl")) {
                    // "downloadUrl" must be an object whose "url" field holds the link; a missing
                    // "url" throws, and the whole result becomes null.
                    jsonDownloadUrl = jsonLatestApk.getJSONObject("downloadUrl");
                    installUrl = jsonDownloadUrl.getString("url");
                }

                if (jsonLatestApk.has("versionCode") && !jsonLatestApk.isNull("versionCode")) {
                    versionCode = jsonLatestApk.getInt("versionCode");
                }


                // Unlike the other fields, the changelog is read from "app" itself rather than
                // from "latestApk".
                if (jsonApp.has("changelog") && !jsonApp.isNull("changelog")) {
                    changelog = jsonApp.getString("changelog");
                }
            } else {
                return null;
            }

            AppVersion appVersionInfo = new AppVersion();
            appVersionInfo.setChangeLog(changelog);
            appVersionInfo.setUpdateUrl(installUrl);
            appVersionInfo.setVersionCode(versionCode);
            appVersionInfo.setVersionName(versionName);
            return appVersionInfo;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;

    }


}
