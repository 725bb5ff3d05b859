/*
 * Small static helpers: making sure a path is a directory, closing several streams while
 * swallowing IOException, and checking a runtime permission. Two more methods decide on ad
 * requests and ad slot settings by branching on AdInitState.initStatus. For some statuses they
 * fall back to values cached in the AppContext preferences.
 */
package app.util;

import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import app.net.config.AppContext;
import app.ad.bidding.AdInitState;
import app.ad.bidding.AdInitTask;
import app.ad.bidding.AdSourceSelector;

import com.zendalia.fs.sdk.HjAdClient;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class FileUtils {

    public static boolean ensureDirectory(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            // A plain file at the path is deleted first. If that delete fails the path still
            // exists, creation is skipped, and isDirectory below returns false.
            if (file.exists() && !file.isDirectory()) {
                if (file.delete()) {
                    Logger.debug("文件删除成功");
                } else {
                    Logger.warn("文件删除失败");
                }
            }

            if (!file.exists()) {
                boolean created = file.mkdirs();
                if (created) {
                    Logger.debug("创建" + path + "   成功");
                } else {
                    Logger.debug("创建" + path + "   失败");
                    return false;
                }
            }
            // Gives true for a directory that already existed as well as for a newly made one; an
            // empty or null path gives false.
            return file.isDirectory();
        }
        return false;
    }

    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    // Only IOException is caught, so one failing close does not stop the remaining
                    // ones from being tried; null entries are skipped.
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 是否拥有权限
     */
    public static boolean checkSelfPermission(String permission) {
        // Below Android 6.0 permissions are granted at install time, so the check is reported as
        // passed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        int result = AppContext.getContext().checkSelfPermission(permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isRequestAllowed() {
        if (AdInitState.initStatus == 2) {
            return true;
        }
        else if (AdInitState.initStatus == 1) {
            // Statuses 1 and 3 allow requests only while the stored "failTimes" count is below 3.
            // Any status other than 1, 2 or 3 refuses.
            int failTimes = AppContext.getPrefs().getInt("failTimes", 0);
            return failTimes < 3;
        }
        //----状态为3时，仅第一次重新初始化
        else if (AdInitState.initStatus == 3) {
            int times = AppContext.getPrefs().getInt("failTimes", 0);
            // defaultStatus drops from 1 to 0 here, so initConfig runs only on the first status-3
            // check that finds it at 1.
            if (AdInitState.defaultStatus == 1) {
                AdInitState.defaultStatus--;
                HjAdClient.initConfig();
            }
            return times < 3;
        }
        return false;
    }

    public static AdSourceSelector getAdInfo(String adSlotId) {
        if (HjAdClient.map == null || TextUtils.isEmpty(adSlotId)) {
            return null;
        }
        if (AdInitState.initStatus == 2) {
            return HjAdClient.map.get(adSlotId);
        }
        //----使用sp中缓存的配置重新解析
        else if (AdInitState.initStatus == 1 || AdInitState.initStatus == 3) {
            // For status 1 or 3, the JSON saved under "result" is parsed again on every call
            // before the slot lookup. A missing entry or a parse exception gives null.
            String result = AppContext.getPrefs().getString("result", "");
            if (TextUtils.isEmpty(result)) {
                return null;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                AdInitTask.parseConfig(jsonObject);
                return HjAdClient.map.get(adSlotId);
            } catch (Exception e) {
                Logger.debug("sp初始化失败");
                e.printStackTrace();
            }
            return null;
        }
        return null;
    }
}
