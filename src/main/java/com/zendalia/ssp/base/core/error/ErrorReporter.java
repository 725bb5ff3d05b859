/*
 * Reports ad errors to a server and caches failed reports in the error_cache table. reportError
 * filters by code range and by substrings from a server-sent list, then starts one
 * ErrorReportTask. Server replies pass through updateConfig, which updates errorSwitch and the
 * substring list; both are persisted in preferences and read back by the constructor.
 * reportCachedErrors and reportInstallFailure resend cached errors and install failures, each
 * throttled by its own timestamp in preferences. errorSwitch is static and shared with
 * ErrorReportTask.
 */
package com.zendalia.ssp.base.core.error;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zendalia.ssp.base.core.storage.DbManager;
import com.zendalia.ssp.base.core.download.db.DownloadDao;
import com.zendalia.ssp.base.util.FileUtils;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.NetworkUtils;
import com.zendalia.ssp.base.util.SdkUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 本地错误上报
 */
public final class ErrorReporter {

    /**
     * Read by ErrorReportTask.start before every send. While it is off, the cache uploads also
     * return at once, so cached errors and install failures are kept for later.
     */
    static boolean errorSwitch = true;
    /**
     * Created lazily by getInstance. Constructing it also reloads the static errorSwitch from
     * preferences.
     */
    private static ErrorReporter instance;
    /**
     * Substrings that make a report be dropped. Volatile so that reportError sees the set swapped
     * in by updateConfig.
     */
    private volatile Set<String> ignoredErrors;
    private DbManager dbHelper;

    private ErrorReporter() {
        ignoredErrors = new HashSet<String>();
        //开关默认打开
        errorSwitch = SdkUtil.getAdInfoPrefs().getBoolean("error_msg_switch", true);
        dbHelper = DbManager.getInstance();
        // An empty or unparseable stored list returns early, leaving ignoredErrors as the empty
        // set made above.
        String err = SdkUtil.getAdInfoPrefs().getString("error_msg_data", "");
        JSONArray eroJson = null;
        try {
            if (TextUtils.isEmpty(err)) {
                return;
            }
            eroJson = new JSONArray(err);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        loadIgnoredErrors(eroJson);
    }

    public static synchronized ErrorReporter getInstance() {
        if (null == instance) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    /**
     * Fills a new set and then swaps it in, so a report never iterates a set that is being
     * changed; a non-string element stops the loop, keeping the entries added before it.
     */
    private void loadIgnoredErrors(JSONArray jsonArray) {
        //更新需要过滤的错误信息
        Set<String> errors = new HashSet<String>();
        if (jsonArray != null && jsonArray.length() > 0) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    errors.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ignoredErrors = errors;
    }


    /**
     * 上报错误信息
     */

    public final void reportError(ErrorInfo errInfo, int errorCode, String errorMsg) {
        // Without the ErrorInfo, only the code, message, time and network fields carry values.
        if (errInfo == null) {
            Logger.warn("errorInfo == null");
            errInfo = new ErrorInfo();
        }

        //判断错误码是否需要上报
        if ((errorCode > 0 || errorCode <= -1280)) {
            // Only codes from -1279 through 0 get past this point; for example, -3 is reported,
            // while 1 and -1280 are dropped.
            return;

        }
        //设置错误码和错误信息
        errInfo.errorCode = errorCode;
        errInfo.errorMsg = errorMsg;


        //判断是否可以丢弃本次错误信息
        boolean isCanSend = false;
        Iterator<String> iterator = ignoredErrors.iterator();
        // A null message skips the filter. Matching is by substring: an entry "timeout" drops
        // "read timeout", and an empty entry drops every message that is not null.
        while (errInfo.errorMsg != null && iterator.hasNext()) {
            if (errInfo.errorMsg.contains(iterator.next())) {
                Logger.warn("不发送本次错误信息 信息如下:");
                Logger.warn("错误码：" + errInfo.errorCode);
                Logger.warn("错误信息：" + errInfo.errorMsg);
                // Despite its name, a true value here means the report is dropped.
                isCanSend = true;
                break;
            }
        }


        String json;
        if (isCanSend) {
            json = null;
        } else {
            JSONStringer jsonStringer = new JSONStringer();
            try {
                jsonStringer.object()
                        .key("response_id").value(errInfo.responseId)
                        .key("create_time").value(Logger.formatTime(System.currentTimeMillis()))
                        .key("request_time").value(errInfo.requestTime)
                        .key("return_time").value(errInfo.returnTime)
                        .key("connect_type").value(NetworkUtils.getNetworkType())
                        .key("appId").value(errInfo.appId)
                        .key("ad_slot_id").value(errInfo.adSlotId)
                        .key("ad_type").value(errInfo.adType)
                        .key("ero_code").value(errInfo.errorCode)
                        .key("ero_msg").value(errInfo.errorMsg)
                        .endObject();
                json = jsonStringer.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                // On a JSONException, the exception's own text becomes the body that is sent.
                json = e.toString();
            }
        }
        if (TextUtils.isEmpty(json)) {
            Logger.debug("Json为空，没有错误信息上报，任务中断");
            return;
        }

        // Each report runs as its own task and request.
        ErrorReportTask reportTask = new ErrorReportTask(json);
        reportTask.start();
    }

    /**
     * 根据上报接口的返回，更新本地配置
     */

    final void updateConfig(String response) {
        // For a reply {"swich":"1","emgSwich":["a"]}, the switch is on and the list becomes {"a"};
        // any other swich value turns it off. A missing swich throws before anything changes. A
        // missing emgSwich throws after the switch is already saved, so the old list stays.
        try {
            JSONObject result = new JSONObject(response);
            String resultOfSwitch = result.getString("swich");
            boolean switchOn = "1".equals(resultOfSwitch);
            if (errorSwitch != switchOn) {
                errorSwitch = switchOn;
                SdkUtil.getAdInfoPrefs().edit().putBoolean("error_msg_switch", errorSwitch).commit();
            }
            JSONArray resultOfIgnoredErrors = result.getJSONArray("emgSwich");

            SdkUtil.getAdInfoPrefs().edit().putString("error_msg_data", resultOfIgnoredErrors.toString()).commit();
            loadIgnoredErrors(resultOfIgnoredErrors);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 上报失败时打入数据库缓存
     */

    final void saveError(String error) {
        // Each failed report becomes one row; loadErrorCache later reads the rows back and deletes
        // them.
        SQLiteDatabase database = dbHelper.acquireDatabase();
        synchronized (DbManager.class) {
            try {
                ContentValues values = new ContentValues();

                values.put("error_msg", error);
                database.insert("error_cache", null, values);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                dbHelper.releaseDatabase();
            }

        }

    }

    /**
     * 上报缓存
     */

    public final synchronized void reportCachedErrors() {
        //无网络或开关关闭时直接返回，缓存留到下次
        if (NetworkUtils.getNetworkType() == -1 || !errorSwitch) {
            // A null errorMsg or an empty cache both leave the rows in place until a later call.
            return;
        }
        //判断上次发送时间距离现在的时间间隔
        if (!SdkUtil.isIntervalElapsed("lastPostEro", 1800000L)) {
            // 1800000 ms is 30 minutes since lastPostEro.
            Logger.info("距离上次发送错误缓存的时间不足30分钟");
            return;
        }
        Set<String> cachedErrs = loadErrorCache();
        if (cachedErrs.isEmpty()) {
            Logger.info("没有错误缓存！");

            return;
        }
        //更新上次发送时间
        SdkUtil.getAdInfoPrefs().edit().putLong("lastPostEro", System.currentTimeMillis()).commit();
        // The time was stamped before sending, so failures that ErrorReportTask caches again wait
        // another 30 minutes.
        Iterator<String> iterator = cachedErrs.iterator();
        while (iterator.hasNext()) {
            String error = iterator.next();
            // One task per distinct cached string.
            ErrorReportTask reportTask = new ErrorReportTask(error);
            reportTask.start();
        }


    }


    /**
     * 读取并清理错误缓存
     */
    private synchronized Set<String> loadErrorCache() {
        // A set, so identical cached strings are sent once even though all their rows are deleted.
        // If the query fails, the delete is skipped and the rows stay.
        Set<String> cachedErrors = new HashSet<String>();
        Cursor cursor = null;
        long lastId = 0;
        try {
            SQLiteDatabase database = dbHelper.acquireDatabase();
            cursor = database.query("error_cache", new String[]{"_id", "error_msg"},
                    null, null, null, null, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String err = cursor.getString(cursor.getColumnIndex("error_msg"));
                    cachedErrors.add(err);
                    // Tracks the highest id read; with no rows it stays 0, and the delete then
                    // removes ids of 0 or less.
                    lastId = Math.max(lastId, cursor.getLong(cursor.getColumnIndex("_id")));
                    cursor.moveToNext();
                }
            }

            //清理已读出的错误信息，读出后才存入的留到下次
            database.delete("error_cache", "_id <= ?", new String[]{String.valueOf(lastId)});

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(cursor);
            dbHelper.releaseDatabase();
        }
        return cachedErrors;
    }
    /**
     * 安装错误信息上报
     */


    public final synchronized void reportInstallFailure() {
        //无网络或开关关闭时直接返回，记录留到下次
        if (NetworkUtils.getNetworkType() == -1 || !errorSwitch) {
            return;
        }
        //判断上次发送时间距离现在的时间间隔
        if (!SdkUtil.isIntervalElapsed("report_install_failed_last_time", 86400000L)) {
            // 86400000 ms is 24 hours since report_install_failed_last_time.
            Logger.info("距离上次发送不足24小时");
            return;
        }
        // The returned text is sent as the body exactly as it is, not wrapped in an error record.
        String failures = DownloadDao.getInstance(SdkUtil.getContext()).popInstallFailures();
        if (TextUtils.isEmpty(failures)) {
            Logger.debug("没有安装错误信息上报,任务中断");
            return;
        }
        // If this send fails, the text is cached in error_cache and is later resent by
        // reportCachedErrors.
        ErrorReportTask reportTask = new ErrorReportTask(failures);
        reportTask.start();
        // The time is stamped after start, whatever the outcome of the send.
        SdkUtil.getAdInfoPrefs().edit().putLong("report_install_failed_last_time", System.currentTimeMillis()).commit();
    }


}
