/*
 * Creates and versions the SQLite file that DownloadDao reads and writes, holding a download_info
 * table keyed by down_url and an install_failed_table_name table keyed by the app name and package
 * pair.
 */
package com.zendalia.ssp.base.core.download.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 功能：数据库helper类
 */

public final class DownloadDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "ssp_download_info.db";
    /**
     * Raising this number makes onUpgrade run on existing databases, which discards every stored
     * row.
     */
    private static final int VERSION = 3;

    DownloadDbHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // PRIMARY KEY(down_url) lets REPLACE INTO in saveDownloadItem overwrite a download by its
        // URL and makes each update or delete by URL match at most one row.
        String downloadInfoTable = "CREATE TABLE IF NOT EXISTS download_info ( "
                + "name TEXT , "
                + "size INTEGER , "
                + "description TEXT , "
                + "down_url TEXT , "
                + "downloaded_tracker TEXT , "
                + "installed_tracker TEXT , "
                + "app_icon TEXT , "
                + "app_version TEXT , "
                + "reserve_1 TEXT , "// 保留字段
                + "reserve_2 TEXT , "
                + "open_tracker TEXT , "
                + "click_tracker TEXT , "
                + "deep_link_tracker TEXT , "
                + "deep_link_path TEXT , "
                + "down_path TEXT , "
                + "file_state INTEGER , "
                + "download_expiration_time INTEGER , "
                + "start_time INTEGER , "
                + "net_type INTEGER , "
                + "e_tag TEXT ,"
                + "PRIMARY KEY(down_url)"
                + ");";
        db.execSQL(downloadInfoTable);
        // count defaults to 0, but recordInstallFailure inserts new rows with count 1 given
        // explicitly.
        String install_failed_table_name = "CREATE TABLE IF NOT EXISTS install_failed_table_name ( " +
                "app_name TEXT , " + "app_package_name TEXT , " + "count INTEGER DEFAULT 0 , " +
                "PRIMARY KEY(app_name , app_package_name)" + ");";
        db.execSQL(install_failed_table_name);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String downloadInfoTable = "DROP TABLE IF EXISTS download_info";
        db.execSQL(downloadInfoTable);
        String install_failed_table_name = "DROP TABLE IF EXISTS install_failed_table_name";
        db.execSQL(install_failed_table_name);
        onCreate(db);
    }
}
