/*
 * Defines the SQLite schema for three tables: tracking links with their last request time, and two
 * single-column caches of error and exception messages. DbManager builds this helper and opens the
 * database through it.
 */
package com.zendalia.ssp.base.core.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {

	/** 数据库名称 */
	private static final String DATABASE_NAME = "zendalia_ad.db";
	/** 数据库版本号 */
	private static final int DATABASE_VERSION = 3;

	DatabaseHelper(Context context) {
		// Passing version 3 makes the framework call onUpgrade when an existing file carries a
		// lower version, and onCreate when no file exists yet.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 点击曝光的监测链接表
		db.execSQL("CREATE TABLE IF NOT EXISTS trackers( _id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "url TEXT NOT NULL , " + "last_request_time TEXT NOT NULL );");

		// 错误代码缓存表
		db.execSQL("CREATE TABLE IF NOT EXISTS error_cache( _id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "error_msg TEXT NOT NULL);");

		// 异常缓存表
		db.execSQL("CREATE TABLE IF NOT EXISTS exception_cache( _id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "exception_msg TEXT NOT NULL);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 点击曝光的监测链接表
		db.execSQL("DROP TABLE IF EXISTS trackers");

		// 错误代码缓存表
		db.execSQL("DROP TABLE IF EXISTS error_cache");

		// 异常缓存表
		db.execSQL("DROP TABLE IF EXISTS exception_cache");

		// These statements must stay identical to those in onCreate so that upgraded and fresh
		// installs end up with the same columns.
		db.execSQL("CREATE TABLE IF NOT EXISTS trackers( _id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "url TEXT NOT NULL , " + "last_request_time TEXT NOT NULL );");

		db.execSQL("CREATE TABLE IF NOT EXISTS error_cache( _id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "error_msg TEXT NOT NULL);");

		db.execSQL("CREATE TABLE IF NOT EXISTS exception_cache( _id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "exception_msg TEXT NOT NULL);");
	}
}
