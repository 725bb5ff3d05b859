/*
 * Manages a downloadable dex of SDK core code. A singleton keeps the application context and
 * checks the private dex file against an MD5 stored in the ad-info preferences. When the stored
 * version is at least the built-in one, it builds a DexClassLoader over that file. startUpdate
 * starts both update tasks with the shared TaskManager as listener, then tries loadDex. createCore
 * loads the dex copy of AdClickHandler by reflection and falls back to the built-in AdClickHandler
 * when no loader exists or loading fails.
 */
package com.zendalia.ssp.base.dex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zendalia.ssp.base.core.AdClickHandler;
import com.zendalia.ssp.base.core.task.TaskManager;
import com.zendalia.ssp.base.core.ad.request.AdProvider;
import com.zendalia.ssp.base.core.common.DeviceInfo;
import com.zendalia.ssp.base.dexupdate.DexUpdateHandler;
import com.zendalia.ssp.base.dex.update.DexUpdater;
import com.zendalia.ssp.base.util.FileUtils;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;

public final class DexManager {
    /**
     * Appended to the private "dex" app dir; despite the name, the resulting path is used as a
     * single file, not a directory.
     */
    public static final String dexDirSuffix = File.separator
            + "ssp_dex";
    /**
     * Appended to the SD-card app dir to name the downloaded copy that waits for verification and
     * install.
     */
    public static final String tempDexDirSuffix = File.separator
            + "temp_ssp_dex";
    /**
     * Holds the application context rather than whatever context the caller passed.
     */
    private static Context mContext;
    private static DexManager instance;
    /**
     * Only a passing verification sets it; once true, checkDexLoaded stops rehashing the file for
     * the life of the singleton.
     */
    private boolean dexReady = false;
    private volatile TaskManager taskManager;
    private DexClassLoader dexClassLoader;

    private DexManager() {
        taskManager = new TaskManager();
    }

    public static synchronized DexManager getInstance(Context context) {
        // Runs even when the instance already exists, so the latest caller's application context
        // replaces the stored one.
        mContext = context.getApplicationContext();
        if (instance == null) {
            instance = new DexManager();
        }
        return instance;
    }

    /**
     * Encodes a dotted version as major*10000 + minor*100 + patch, e.g. "1.15.0" gives 11500 and
     * "2" gives 20000; two parts, or four and more, use only the first two ("1.15" gives 11500),
     * and empty or null gives -1.
     */
    private static int parseVersion(String sdkVersion) {

        int version = -1;

        if (TextUtils.isEmpty(sdkVersion)) {
            return version;
        }

        String[] versions = sdkVersion.split("\\.");

        if (versions.length == 1) {
            version = 10000 * parseVersionPart(versions[0]);
        } else if (versions.length == 3) {
            version = 10000 * parseVersionPart(versions[0]) + 100 * parseVersionPart(versions[1]) + parseVersionPart(versions[2]);
        } else {
            version = 10000 * parseVersionPart(versions[0]) + 100 * parseVersionPart(versions[1]);
        }

        return version;
    }

    // Falls back to the leading one or two digits when the part is not a plain number
    private static int parseVersionPart(String value) {
        // E.g. "15beta" gives 15, "3rc" gives 3, and "beta" stays 0.
        int versionPart = 0;
        try {
            versionPart = Integer.parseInt(value);
        } catch (Exception e) {
            if (value.substring(0, 1).matches("[0-9]+.*")) {
                if (value.substring(1, 2).matches("[0-9]+.*")) {
                    versionPart = Integer.parseInt(value.substring(0, 2));
                } else {
                    versionPart = Integer.parseInt(value.substring(0, 1));
                }
            }
        }
        return versionPart;
    }

    /**
     * Compares the file's MD5 with dex_md5 from the ad-info preferences, ignoring case; a missing
     * file returns false, and a mismatch also deletes the file, whether it is the temp or the
     * installed copy.
     */
    public static boolean verifyDexFile(File dexFile) {
        boolean verifyResult = false;
        if (!dexFile.exists()) {
            Logger.warn("待检测的文件不存在");
            verifyResult = false;
            Logger.warn("待检测文件路径  :  " + dexFile.getAbsolutePath());
        } else {
            SharedPreferences preferences = SdkUtil.getAdInfoPrefs();
            String currentMd5 = FileUtils.computeMd5(dexFile);
            String sdkMd5 = preferences.getString("dex_md5", "");
            verifyResult = currentMd5.equalsIgnoreCase(sdkMd5);
            if (!verifyResult) {
                boolean deleteResult = dexFile.delete();
                if (deleteResult) {
                    Logger.debug("dex文件MD5不匹配,删除成功");
                } else {
                    Logger.debug("dex文件MD5不匹配,删除失败");
                }
            }
        }
        return verifyResult;
    }

    /**
     * loadDex runs right after both tasks are started, without waiting for them; DexUpdater also
     * calls loadDex itself after installing a file.
     */
    public final void startUpdate() {
        DexUpdateHandler updateHandler = new DexUpdateHandler();
        updateHandler.setListener(taskManager);
        updateHandler.start();
        DexUpdater dexUpdater = new DexUpdater(mContext);
        dexUpdater.setListener(taskManager);
        dexUpdater.start();
        loadDex();
    }

    public final void loadDex() {
        try {
            SharedPreferences preferences = SdkUtil.getAdInfoPrefs();
            // Defaults to the built-in version, so with nothing stored the comparison below is
            // equal and passes.
            String serverSDKVersion = preferences.getString("sdk_version", DeviceInfo.sdkVersion);
            // E.g. a stored "1.15.0" (11500) against a built-in "1.14.2" (11402) passes, while a
            // stored version below the built-in one stops loading.
            boolean versionCanBeUpdated = parseVersion(serverSDKVersion) >= parseVersion(DeviceInfo.sdkVersion);
            if (!versionCanBeUpdated) {
                Logger.warn("基础版本大于dex版本,任务中断");
                return;
            }
            // A failed check has already deleted the mismatching installed file, so there is
            // nothing left to load.
            if (!checkDexLoaded()) {
                Logger.warn("dex文件异常,任务中断");
                return;
            }
            String rootDirPath = mContext.getDir("dex", Context.MODE_PRIVATE)
                    .getAbsolutePath();
            String dexPath = rootDirPath + dexDirSuffix;
            // The private root dir also serves as the optimized-output dir; with the app's class
            // loader as parent, types the app already has, such as AdProvider, resolve to the same
            // class.
            dexClassLoader = new DexClassLoader(dexPath, rootDirPath, null,
                    mContext.getClassLoader());
            // After a loader is built, the reported SDK version becomes the stored one, or
            // "1.15.0" when none is stored.
            DeviceInfo.sdkVersion = SdkUtil.getAdInfoPrefs().getString("sdk_version", "1.15.0");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Despite its name, it only checks that the installed file exists and matches the stored MD5;
     * it never looks at dexClassLoader.
     */
    public final boolean checkDexLoaded() {
        if (!dexReady) {
            String dexPath = mContext.getDir("dex", Context.MODE_PRIVATE)
                    .getAbsolutePath() + dexDirSuffix;
            File dexFile = new File(dexPath);
            dexReady = verifyDexFile(dexFile);
        }
        return dexReady;
    }

    public final void release() {
        // Releases the TaskManager that both update tasks share; the singleton and its loader
        // stay.
        taskManager.release();
    }

    @SuppressLint("NewApi")
    public final AdProvider createCore(Context context) {
        try {
            if (dexClassLoader != null) {
                // Maps the built-in class name to its dex counterpart, e.g.
                // com.zendalia.ssp.base.core.AdClickHandler becomes
                // com.zendalia.ssp.base.dex.core.AdClickHandler.
                Class<?> adCoreClass = dexClassLoader.loadClass(AdClickHandler.class.getName().replace(".core", ".dex.core"));
                // The dex class needs a public Context constructor and must implement AdProvider,
                // or the step throws and the built-in handler is returned.
                Constructor<?> coreConstructor = adCoreClass.getConstructor(Context.class);
                AdProvider adcore = (AdProvider) coreConstructor.newInstance(context);
                Logger.debug("LoadDex Success");
                return adcore;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no loader was built or any reflective step threw.
        return new AdClickHandler(context);
    }
}
