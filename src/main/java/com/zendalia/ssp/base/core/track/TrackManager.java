/*
 * Sends tracking URLs and keeps failed ones in the SQLite table "trackers" for a later retry.
 * sendTracks and sendTracksWithCallback hand URL sets to TrackSendTask. When a batch that was not
 * read from storage reaches its last URL, that task calls sendStoredTracks. sendStoredTracks reads
 * rows newer than expireDuration, empties the table and resends them as a stored batch, which does
 * not trigger another reload. Failed URLs come back through saveTrack, stamped with the current
 * time. Database access locks on DbManager.class and pairs acquireDatabase with releaseDatabase.
 */
package com.zendalia.ssp.base.core.track;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zendalia.ssp.base.core.ad.listener.TrackerTaskListener;
import com.zendalia.ssp.base.core.storage.DbManager;
import com.zendalia.ssp.base.util.FileUtils;
import com.zendalia.ssp.base.util.Logger;

import java.util.HashSet;
import java.util.Set;

public final class TrackManager {
    private static TrackManager instance;
    /**
     * Age in milliseconds (86,400,000 = 24 h) past which a stored track is discarded instead of
     * resent; public and non-final, so it can be changed at runtime.
     */
    public static long expireDuration = 86400000L; // 监播过期时间（1天）

    private DbManager dbHelper = DbManager.getInstance();

    private TrackManager() {
    }

    public static synchronized TrackManager getInstance() {
        if (instance == null) {
            instance = new TrackManager();
        }
        return instance;
    }

    /**
     * 监播队列
     */
    public static void sendTracks(Set<String> tracks) {
        if (tracks.isEmpty()) {
            Logger.warn("tracks isEmpty");
            return;
        }
        new TrackSendTask(tracks, null, false).start();
    }

    /**
     * 发送监播并添加回调
     */
	public static void sendTracksWithCallback(int trackType, TrackerTaskListener callback,
									   Set<String> tracks) {
		// Only type 0 keeps the callback; other types go through sendTracks, which drops the
		// callback and skips empty sets.
		if (trackType == 0) {
			new TrackSendTask(tracks, callback, false).start();
		} else
			TrackManager.sendTracks(tracks);
	}

    /**
     * 读取未过期的监播并清空监播表
     */
    private Set<String> loadAndClearTracks() {
        Cursor cursor = null;
        Set<String> urls = new HashSet<String>();

        // Example: at now = 100,000,000 ms the cutoff is 13,600,000, so rows saved at or after
        // that time are read and older ones are deleted unread.
        long cutoffTime = System.currentTimeMillis() - expireDuration;

        synchronized (DbManager.class) {
            try {
                SQLiteDatabase db = dbHelper.acquireDatabase();
                cursor = db.query("trackers", new String[]{"_id", "url"},
                        "last_request_time >= ?",
                        new String[]{String.valueOf(cutoffTime)}, null,
                        null, "last_request_time");
                if (cursor.moveToFirst()) {
                    do {
                        urls.add(cursor.getString(cursor
                                .getColumnIndex("url")));
                    } while (cursor.moveToNext());
                }
                // Clears every row, expired or just read, so each stored track is resent once per
                // load; a resend that fails is saved again by TrackSendTask. If the query throws
                // first, this delete is skipped and the table stays as it was.
                db.delete("trackers", null, null);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                FileUtils.closeQuietly(cursor);
                dbHelper.releaseDatabase();
            }
        }
        return urls;
    }

    /**
     * 处理数据库中的监播, 未过期的监播重新发送
     */
    final synchronized void sendStoredTracks() {
        // An empty set still starts a task, but its request sends nothing.
        Set<String> tracks = loadAndClearTracks();
        new TrackSendTask(tracks, null, true).start();
    }

    /**
     * 保存失败的监播
     */
    final void saveTrack(String track) {
        synchronized (DbManager.class) {
            SQLiteDatabase db = null;
            try {
                // Returning here, before the database is acquired, leaves db null, so the finally
                // block skips releaseDatabase.
                if (TextUtils.isEmpty(track)) {
                    Logger.warn("监播为空");
                    return;
                }

                db = dbHelper.acquireDatabase();
                db.beginTransaction();
                Logger.debug("track  : " + track);

                ContentValues values = new ContentValues();
                values.put("url", track);
                values.put("last_request_time", System.currentTimeMillis());

                db.insert("trackers", null, values);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The database is released only if it was acquired; ending the transaction without
                // setTransactionSuccessful rolls the insert back.
                if (db != null) {
                    if (db.inTransaction())
                        db.endTransaction();
                    dbHelper.releaseDatabase();
                }
            }
        }
    }
}
