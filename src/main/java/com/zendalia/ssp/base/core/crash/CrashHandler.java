/*
 * Turns uncaught exceptions whose stack text contains the SDK package name into JSON records with
 * device and network fields, and stores them in the exception_cache table. Every exception is then
 * handed on to the handler that was installed before. register must be called on the instance from
 * getInstance, because it installs the static instance field. reportCrashes starts a
 * CrashReportTask: its request reads the table through loadCrashes, and a successful upload
 * empties the table through clearCrashes. The database methods are synchronized on the singleton,
 * and saveCrash also locks DbManager.class around its insert.
 */
package com.zendalia.ssp.base.core.crash;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zendalia.ssp.base.core.common.DeviceInfo;
import com.zendalia.ssp.base.core.storage.DbManager;
import com.zendalia.ssp.base.core.task.TaskManager;
import com.zendalia.ssp.base.util.FileUtils;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.NetworkUtils;
import com.zendalia.ssp.base.util.SdkUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

public final class CrashHandler implements UncaughtExceptionHandler {

    /**
     * Created lazily by getInstance. Because the constructor is private, this field is the only
     * instance, so register installing it is the same as installing this.
     */
    private static CrashHandler instance;
    private DbManager dbHelper;
    /**
     * Stack text of the last stored crash, compared only with the next one. For crashes A, A, B,
     * A, the second A is skipped but the last A is stored again.
     */
    private String lastCrashLog;
    /**
     * Set by register. It stays null until then, and in that case uncaughtException returns after
     * storing.
     */
    private UncaughtExceptionHandler defaultHandler;
    /**
     * Attached as the listener of each crash upload.
     */
    private volatile TaskManager taskManager;

    private CrashHandler() {
        dbHelper = DbManager.getInstance();
        lastCrashLog = "";
        taskManager = new TaskManager();
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized CrashHandler getInstance() {
        if (null == instance) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * Adds one row to exception_cache. An insert failure is printed and swallowed, and
     * releaseDatabase runs in finally so the acquire at the start is always paired with a release.
     */
    private synchronized void saveCrash(String crash) {
        SQLiteDatabase database = dbHelper.acquireDatabase();
        synchronized (DbManager.class) {
            try {
                ContentValues values = new ContentValues();
                values.put("exception_msg", crash);
                database.insert("exception_cache", null, values);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                dbHelper.releaseDatabase();
            }

        }

    }

    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        StringBuilder sb = new StringBuilder();
        Throwable throwable = ex;
        //异常堆栈信息
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Writes the outer trace first; the loop then adds each cause's full trace in turn, down
        // to the root cause.
        throwable.printStackTrace(pw);
        while (throwable.getCause() != null) {
            throwable = throwable.getCause();
            throwable.printStackTrace(pw);
        }
        sb.append(sw.toString());
        FileUtils.closeQuietly(pw);
        String crashLog = sb.toString();
        // The test below is a substring match on the whole text, so any frame or message that
        // mentions the SDK package marks the crash as the SDK's own.
        Log.e("异常:", crashLog);

        //判断是否为SDK内部异常
        if (!crashLog.contains(SdkUtil.getSdkPackage())) {
            Logger.warn("非SSP-SDK内部崩溃  " + SdkUtil.getSdkPackage());
        } else if (lastCrashLog.equals(crashLog)) {
            // Reached when this text equals the previous stored crash; nothing is saved and the
            // handler goes straight on to chaining.
            Logger.warn("重复捕获相同LOG,中断上报");
        } else {
            // Set before the JSON is built, because error_info is read from this field.
            lastCrashLog = crashLog;
            JSONStringer stringer = new JSONStringer();
            // If a JSONException stops the chain partway, saveCrash still runs with whatever the
            // stringer holds.
            try {
                //对crash信息进行结构化
                stringer.object()
                        .key("svr").value(DeviceInfo.sdkVersion)
                        .key("device").value(DeviceInfo.getDeviceName())
                        .key("cuid").value(DeviceInfo.getCuid())
                        .key("client_id").value(DeviceInfo.getClientId())
                        .key("device_id").value(DeviceInfo.getDeviceId())
                        .key("app_id").value(DeviceInfo.channel)
                        .key("ovr").value(DeviceInfo.getOsVersion())
                        .key("info_ms").value(DeviceInfo.getImeiMd5())
                        .key("os_id").value(DeviceInfo.getOsId())
                        .key("net_type").value(NetworkUtils.getNetworkType() + "")          ///网络类型
                        .key("sn").value(DeviceInfo.sdkName)                                     ///SDK名称
                        .key("os_level").value(DeviceInfo.getOsLevel())                     ///操作系统版本
                        .key("channel_id").value(DeviceInfo.channelId)                      ///渠道号
                        .key("error_info").value(lastCrashLog)                              ///崩溃日志
                        .key("current_time").value(System.currentTimeMillis())              ///当前时间
                        .endObject();

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Stored synchronously on the crashing thread, so the row exists before the earlier
            // handler is called.
            saveCrash(stringer.toString());
        }
        // Every crash, the SDK's or not, is chained to the app's or system's handler.
        if (defaultHandler != null) {
            // ex is passed unchanged, not the innermost cause reached by the loop above.
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * A second call keeps the handler that was in place before the SDK's as the one chained to.
     */
    public final void register() {
        // Without this return, the second call would record this object as the handler to chain
        // to, and uncaughtException would call itself.
        if (Thread.getDefaultUncaughtExceptionHandler() == this) return;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.instance);
    }

    /**
     * Maps each row's _id, read as a string, to its stored JSON text. If a read fails, the rows
     * read so far are returned, possibly none; the result is never null.
     */
    final synchronized Map<String, String> loadCrashes() {
        Map<String, String> crashes = new HashMap<String, String>();
        Cursor cursor = null;

        try {
            SQLiteDatabase database = dbHelper.acquireDatabase();
            cursor = database.query("exception_cache", new String[]{"_id",
                            "exception_msg"}, null, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    String key = cursor.getString(0);
                    String value = cursor.getString(1);
                    crashes.put(key, value);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(cursor);
            dbHelper.releaseDatabase();
        }
        return crashes;
    }

    /**
     * Deletes every row of exception_cache, including any stored after loadCrashes read the table.
     */
    final synchronized void clearCrashes() {
        try {
            dbHelper.acquireDatabase().delete("exception_cache", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbHelper.releaseDatabase();
        }

    }

    /**
     * No checks are made here; the task's start decides whether anything is sent.
     */
    public final void reportCrashes() {
        CrashReportTask crashReportTask = new CrashReportTask();
        crashReportTask.setListener(taskManager);
        crashReportTask.start();
    }


}
