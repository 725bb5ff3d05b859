/*
 * Keeps the application context and a main-thread handler in static fields, and offers long values
 * stored in one private preferences file. init() must run before any preference call, since those
 * calls dereference the stored context.
 */
package app.net.config;

import app.util.Logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.Calendar;

public class AppContext {
    private static Context mContext;
    private static Handler mainHandler;

    public static Context getContext() {
        return mContext;
    }

    public static synchronized void init(Context context, boolean isDebug) {
        mContext = context.getApplicationContext();
        // Repeated init() calls replace the context but keep the first handler.
        if(mainHandler == null){
            mainHandler = new Handler(mContext.getMainLooper());
        }
        Logger.setLevel(isDebug ? 5 : 0);
    }


    public static SharedPreferences getPrefs() {
        return mContext.getSharedPreferences("zendalia_fusion_info", Context.MODE_PRIVATE);
    }

    public static void putLong(String key, long value) {
        SharedPreferences sp = getPrefs();
        sp.edit().putLong(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        SharedPreferences sp = getPrefs();
        return sp.getLong(key, defValue);
    }

    public static synchronized Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Returns local midnight of today in the default time zone as a decimal string of epoch
     * milliseconds.
     */
    public static String getTodayStartMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() + "";
    }

}
