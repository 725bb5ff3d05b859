/*
 * Keeps one wrapper per preferences file name in a static map, so repeated getInstance calls share
 * a single SharedPreferences handle. The wrapper stores and reads int values. getInstance always
 * uses the same fixed file name. AppContext.getContext() must be non-null when the wrapper is
 * first created.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v4.util.SimpleArrayMap;

import java.util.regex.Pattern;

import app.net.config.AppContext;

/**
 * Android SharedPrefrence的封装类
 */
public class SpUtils {

    private SharedPreferences preferences;
    /**
     * 缓存SpUtils
     */
    private static SimpleArrayMap<String, SpUtils> instances = new SimpleArrayMap<>();

    /**
     * SpUtils的构造函数，指定SP文件名
     *
     * @param filename Sp文件名
     */
    private SpUtils(String filename) {
        preferences = AppContext.getContext().getSharedPreferences(filename,
                Context.MODE_PRIVATE);
    }

    /**
     * 获取SpUtils实例，使用工厂模式去创建SpUtils，会首先去查找缓存
     *
     * @return SpUtils实例
     */
    public static SpUtils getInstance() {
        String sFilename = "zendalia_fusion_info";
        // An empty or whitespace-only name would fall back to "spUtils".
        if (Pattern.matches("\\s*", sFilename)) {
            sFilename = "spUtils";
        }
        SpUtils spUtils = instances.get(sFilename);
        // The first call creates the wrapper and caches it. Later calls return the same object.
        if (spUtils == null) {
            spUtils = new SpUtils(sFilename);
            instances.put(sFilename, spUtils);
        }
        return spUtils;
    }


    /**
     * 通过  apply()  提交的保存不会阻塞调用者的写入过程。
     */
    public void put(@NonNull String key, int value) {
        // apply() updates the in-memory values at once and writes to disk in the background.
        preferences.edit().putInt(key, value).apply();
    }

    public int getInt(@NonNull String key, int defValue) {
        return preferences.getInt(key, defValue);
    }
}
