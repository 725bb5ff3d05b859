/*
 * Shares one writable database among callers by counting open users: the first acquireDatabase
 * opens it through DatabaseHelper, and the matching last releaseDatabase closes it, so every
 * acquire must be paired with exactly one release.
 */
package com.zendalia.ssp.base.core.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zendalia.ssp.base.util.SdkUtil;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 通过引用计数共享同一个数据库连接，多线程并发操作时，也不存在多个线程同时open数据库
 */
public class DbManager {
	// 创建SQLiteOpenHelper的子类DatabaseHelper的对象
	private static SQLiteOpenHelper dbHelper;
	// 内部为私有数据库类型对象，实现单一对象
	private static DbManager instance;

	private DbManager() {
		// SdkUtil must already hold a context when getInstance first runs.
		dbHelper = new DatabaseHelper(SdkUtil.getContext());
	}

	public synchronized static DbManager getInstance() {
		if (instance == null) {
			instance = new DbManager();
		}
		return instance;
	}

	private AtomicInteger openCount = new AtomicInteger();
	private SQLiteDatabase database;

	/**
	 * 打开数据库
	 * @return 可写的数据库
	 */
	public synchronized SQLiteDatabase acquireDatabase() {
		// Two overlapping users: count 1 opens, count 2 reuses the same object; the releases bring
		// it to 1, then to 0, which closes.
		if (openCount.incrementAndGet() == 1) {
			database = dbHelper.getWritableDatabase();
		}
		return database;
	}

	/**
	 * 关闭数据库
	 */
	public synchronized void releaseDatabase() {
		if (openCount.decrementAndGet() == 0 && database != null) {
			database.close();
		}
	}
}
