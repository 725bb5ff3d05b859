/*
 * Persists download records and install-failure counters in the SQLite store opened by
 * DownloadDbHelper, through one process-wide instance returned by getInstance. Every public
 * operation gets the database from openDatabase and releases it with closeDatabase, so the shared
 * handle stays open while any operation holds it and is closed when the last one finishes.
 * Download rows are keyed by down_url: saveDownloadItem writes a whole row, updateDownloadItem and
 * clearTracker change chosen columns, deleteDownloadItem removes the row and the file, and
 * queryDownloadItems first purges expired rows, then loads the rest into DownloadItem objects.
 * Install failures are counted per app name and package pair and drained as one JSON string by
 * popInstallFailures.
 */
package com.zendalia.ssp.base.core.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zendalia.ssp.base.core.download.item.DownloadItem;
import com.zendalia.ssp.base.util.FileUtils;
import com.zendalia.ssp.base.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONStringer;

/**
 * 功能：数据持久化操作类
 */

public final class DownloadDao {

    /**
     * Shared handle, opened when the count goes from 0 to 1 and closed when it drops back to 0;
     * after closing it still refers to the closed handle until the next 0-to-1 open replaces it.
     */
    private SQLiteDatabase database;

    // 引用计数，最后一个使用者关闭数据库
    private AtomicInteger openCount = new AtomicInteger();

    private SQLiteOpenHelper dbHelper;

    private DownloadDao(Context context) {
        dbHelper = new DownloadDbHelper(context);
    }

    private static DownloadDao instance;

    /**
     * Creates the single instance on the first call only, so the context passed on later calls is
     * ignored; being synchronized, concurrent first calls still build just one instance.
     */
    public static synchronized DownloadDao getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadDao(context);
        }
        return instance;
    }

    /**
     * Example of nesting: the first caller moves the count from 0 to 1 and gets a fresh writable
     * handle, a second caller moves it from 1 to 2 and reuses the same handle.
     */
    private synchronized SQLiteDatabase openDatabase() {
        if (openCount.incrementAndGet() == 1) {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

    private synchronized void closeDatabase() {
        if (openCount.decrementAndGet() == 0) {
            if(database!=null) {
                database.close();
            }
        }
    }

    /**
     * Inserts or fully replaces the row for this URL. start_time is stamped with the current time,
     * which restarts the expiry clock. Exceptions reach the caller after the handle is released.
     */
    public synchronized void saveDownloadItem(DownloadItem downloadItem) throws Exception {
        SQLiteDatabase db = openDatabase();

        // REPLACE on the primary key down_url deletes any existing row with the same URL and
        // inserts a new one, so the columns not listed here, app_icon, app_version, reserve_1 and
        // reserve_2, come back as null.
        String replaceSql = "REPLACE INTO " + "download_info"
                + "(name , size , description , down_url , " +
                "downloaded_tracker , installed_tracker , open_tracker , " +
                "click_tracker , deep_link_tracker , deep_link_path , down_path , " +
                "file_state , download_expiration_time , start_time , net_type , e_tag" + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        try {
            // Values must stay in the same order as the column list; for example the fourteenth
            // value, the current time, lands in start_time, which queryDownloadItems compares
            // against download_expiration_time.
            db.execSQL(replaceSql, new Object[]{
                    downloadItem.getName(),
                    downloadItem.getCurrentFileSize(),
                    downloadItem.getDescription(),
                    downloadItem.getDownLoadUrl(),
                    downloadItem.getDownloadedTracker(),
                    downloadItem.getInstalledTracker(),
                    downloadItem.getOpenTracker(),
                    downloadItem.getClickTracker(),
                    downloadItem.getDeepLinkTracker(),
                    downloadItem.getDeepLinkPath(),
                    downloadItem.getSavePath(),
                    downloadItem.getCurrentState(),
                    downloadItem.getExpirationTime(),
                    System.currentTimeMillis(),
                    downloadItem.getNetType(),
                    downloadItem.getETag()
            });
        } finally {
            closeDatabase();
        }
    }

    /**
     * Returns an empty list rather than null when the table is empty or reading fails; errors are
     * logged and not rethrown, so a failure partway through the loop returns the items read so
     * far.
     */
    public synchronized ArrayList<DownloadItem> queryDownloadItems() {
        SQLiteDatabase db = null;
        // 删除过期的下载记录
        try {
            db = openDatabase();
            db.beginTransaction();
            // Worked rule: a row saved at time T with download_expiration_time 86,400,000 (the
            // DownloadItem default, 24 hours) is removed by the first query where now minus T
            // exceeds 86,400,000; now is bound as text and SQLite turns it into a number for the
            // subtraction.
            db.delete("download_info",
                    " ? - start_time > download_expiration_time",
                    new String[]{System.currentTimeMillis() + ""});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != db) {
                // Ending without setTransactionSuccessful rolls back, so a failed purge keeps
                // every row; the inTransaction check skips ending when beginTransaction itself did
                // not start one.
                if (db.inTransaction())
                    db.endTransaction();
                closeDatabase();
            }
        }

        // The purge phase has already released its handle, so this phase opens again; if the count
        // had fallen to zero, a new writable handle is obtained.
        Cursor cursor = null;
        ArrayList<DownloadItem> downLoadApkInfos = new ArrayList<DownloadItem>();
        try {
            // Every column read below must be listed here, because getColumnIndex returns -1 for
            // an unlisted name and the getter then throws, which the catch turns into a shortened
            // list.
            cursor = openDatabase().query(
                    "download_info",
                    new String[]{
                            "description",
                            "size",
                            "down_path",
                            "down_url",
                            "e_tag",
                            "file_state",
                            "download_expiration_time",
                            "name",
                            "downloaded_tracker",
                            "open_tracker",
                            "installed_tracker",
                            "click_tracker",
                            "deep_link_tracker",
                            "deep_link_path",
                            "net_type"
                    }, null, null, null, null, null);
            if (cursor.moveToFirst()) {

                do {
                    DownloadItem downLoadApkInfo = new DownloadItem();
                    downLoadApkInfo.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                    downLoadApkInfo.setCurrentFileSize(cursor.getInt(cursor.getColumnIndex("size")));
                    downLoadApkInfo.setSavePath(cursor.getString(cursor.getColumnIndex("down_path")));
                    downLoadApkInfo.setDownLoadUrl(cursor.getString(cursor.getColumnIndex("down_url")));
                    downLoadApkInfo.setETag(cursor.getString(cursor.getColumnIndex("e_tag")));
                    downLoadApkInfo.setCurrentState(cursor.getInt(cursor.getColumnIndex("file_state")));
                    downLoadApkInfo.setExpirationTime(cursor.getInt(cursor.getColumnIndex("download_expiration_time")));
                    downLoadApkInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
                    downLoadApkInfo.setDownloadedTracker(cursor.getString(cursor.getColumnIndex("downloaded_tracker")));
                    downLoadApkInfo.setOpenTracker(cursor.getString(cursor.getColumnIndex("open_tracker")));
                    downLoadApkInfo.setDeepLinkTracker(cursor.getString(cursor.getColumnIndex("deep_link_tracker")));
                    downLoadApkInfo.setDeepLinkPath(cursor.getString(cursor.getColumnIndex("deep_link_path")));
                    downLoadApkInfo.setInstalledTracker(cursor.getString(cursor.getColumnIndex("installed_tracker")));
                    downLoadApkInfo.setClickTracker(cursor.getString(cursor.getColumnIndex("click_tracker")));
                    // start_time is neither selected nor copied, so loaded items carry the stored
                    // expiration but not the time they were last saved.
                    downLoadApkInfo.setNetType(cursor.getInt(cursor.getColumnIndex("net_type")));
                    downLoadApkInfos.add(downLoadApkInfo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(cursor);
            closeDatabase();
        }
        return downLoadApkInfos;
    }


    /**
     * The row and the file are removed independently: the file is deleted even when the row delete
     * failed and was only logged.
     */
    public synchronized void deleteDownloadItem(DownloadItem item) {

        if (item == null) return;
        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            db.beginTransaction();
            db.delete("download_info", "down_url = ? ", new String[]{item.getDownLoadUrl()});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != db) {
                if (db.inTransaction())
                    db.endTransaction();
                closeDatabase();
            }
        }
        // savePath must be non-null here, because File's constructor throws NullPointerException
        // on null and nothing below catches it.
        File file = new File(item.getSavePath());
        if (file.exists()) {
            if (file.delete()) {
                Logger.debug("安装包成功删除");
            } else {
                Logger.debug("安装包删除失败");
            }
        }
    }

    /**
     * Rewrites the name, tracker, deep link, size, eTag and netType columns of the row whose
     * down_url matches; start_time, expiration, description and down_path are kept, so unlike
     * saveDownloadItem the expiry clock is not restarted. If no row has this URL, nothing changes
     * and no error is raised.
     */
    public synchronized void updateDownloadItem(DownloadItem downloadItem) {

        if (downloadItem == null) return;
        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("name", downloadItem.getName());
            cv.put("downloaded_tracker", downloadItem.getDownloadedTracker());
            cv.put("installed_tracker", downloadItem.getInstalledTracker());
            cv.put("open_tracker", downloadItem.getOpenTracker());
            cv.put("deep_link_tracker", downloadItem.getDeepLinkTracker());
            cv.put("deep_link_path", downloadItem.getDeepLinkPath());
            cv.put("click_tracker", downloadItem.getClickTracker());
            // file_state is written only for states 5 and 6; any other state leaves the stored
            // value, so an item in state 3 keeps whatever file_state the row already had.
            if (downloadItem.getCurrentState() == 6 || downloadItem.getCurrentState() == 5) {
                cv.put("file_state", downloadItem.getCurrentState());
            }
            cv.put("e_tag", downloadItem.getETag());
            cv.put("size", downloadItem.getCurrentFileSize());
            cv.put("net_type", downloadItem.getNetType());
            db.update("download_info", cv, "down_url = ? ", new String[]{downloadItem.getDownLoadUrl()});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != db) {
                if (db.inTransaction())
                    db.endTransaction();
                closeDatabase();
            }
        }
    }

    /**
     * Blanks one tracker both on the given item and in the row with the item's URL, so the object
     * and the database agree afterwards.
     */
    public void clearTracker(DownloadItem item, String trackerType) {
        if (item == null) return;

        // trackerType must be non-null, since switching on a null String throws
        // NullPointerException, and it is used unchanged as the column name below: a column not in
        // this switch, such as deep_link_path, is cleared only in the database, and a name that is
        // no column makes the update throw, which is caught and logged.
        switch (trackerType) {
            case "downloaded_tracker":
                item.setDownloadedTracker("");
                break;
            case "installed_tracker":
                item.setInstalledTracker("");
                break;
            case "open_tracker":
                item.setOpenTracker("");
                break;
            case "click_tracker":
                item.setClickTracker("");
                break;
            case "deep_link_tracker":
                item.setDeepLinkTracker("");
                break;
            default:
                break;
        }

        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put(trackerType, "");
            db.update("download_info", cv, "down_url = ? ", new String[]{item.getDownLoadUrl()});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != db) {
                if (db.inTransaction())
                    db.endTransaction();
                closeDatabase();
            }
        }
    }

    /**
     * Adds one to the counter for this pair, or creates the row with count 1. Exceptions reach the
     * caller after the cursor and the handle are released.
     */
    public synchronized void recordInstallFailure(String appName, String appPackageName) throws Exception {
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {
            // Example: the first failure for a given name and package finds no row and inserts
            // count 1; the next call finds that row and raises it to 2.
            cursor = db.query("install_failed_table_name", new String[]{"app_name", "app_package_name",
                    "count"}, "app_name = ? AND app_package_name = ?", new String[]{appName, appPackageName},
                    null, null, null);
            // On a null cursor the method returns at once, and the finally block still releases
            // the handle.
            if (cursor == null) return;
            if (cursor.getCount() > 0) {
                db.execSQL("UPDATE install_failed_table_name SET count = count + 1 WHERE app_name = ?" +
                        " " +
                        "AND app_package_name = ?", new Object[]{appName, appPackageName});
            } else {
                db.execSQL("REPLACE INTO install_failed_table_name(app_name , app_package_name , count " +
                        ") VALUES (?,?,1)", new Object[]{appName, appPackageName});
            }
        } finally {
            FileUtils.closeQuietly(cursor);
            closeDatabase();
        }
    }

    /**
     * Drains the failure table into one JSON string shaped as
     * {"apps":[{"app_name","app_package_name","count"},...],"count":total,"ero_code":-10}. Returns
     * null when the table is empty and "" when the query yields no cursor.
     */
    public synchronized String popInstallFailures() {
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        cursor = db.query("install_failed_table_name", new String[]{"app_name", "app_package_name", "count"},
                null, null, null, null, null);
        if (cursor == null) return "";
        JSONStringer stringer = null;
        try {
            int allCount = 0;
            if (cursor.moveToFirst()) {
                stringer = new JSONStringer();
                stringer.object();
                stringer.key("apps").array();
                do {
                    stringer.object()
                            .key("app_name").value(cursor.getString(cursor.getColumnIndex("app_name")))
                            .key("app_package_name").value(cursor.getString(cursor.getColumnIndex(
                                    "app_package_name")))
                            .key("count").value(cursor.getInt(cursor.getColumnIndex(
                                    "count"))).endObject();

                    // The top-level count is the sum over all rows, e.g. rows with counts 2 and 3
                    // give 5.
                    allCount += cursor.getInt(cursor.getColumnIndex(
                            "count"));
                } while (cursor.moveToNext());
                stringer.endArray();
                stringer.key("count").value(allCount).key("ero_code").value(-10L);
                stringer.endObject();
                // The delete sits after the JSON is complete, so if building it throws, the rows
                // stay for the next call.
                db.delete("install_failed_table_name", null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(cursor);
            closeDatabase();
        }
        return stringer == null ? null : stringer.toString();
    }

}
