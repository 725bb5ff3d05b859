/*
 * Downloads and installs an updated dex while the dex_need_update preference is set. start does
 * nothing if that switch is off or the installed file already verifies. It installs straight from
 * the temp copy on the SD card when that copy verifies, and otherwise runs the task. handle
 * streams the response into the temp file, checks its MD5 and installs it. installPendingDex
 * copies the temp file over the private dex file, re-verifies it, records the new version, clears
 * the flag and reloads the dex.
 */
package com.zendalia.ssp.base.dex.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.zendalia.ssp.base.core.ad.task.AdTask;
import com.zendalia.ssp.base.core.HttpRequest;
import com.zendalia.ssp.base.core.HttpResponse;
import com.zendalia.ssp.base.core.common.DeviceInfo;
import com.zendalia.ssp.base.dex.DexManager;
import com.zendalia.ssp.base.util.FileUtils;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class DexUpdater extends AdTask {

    private Context mContext;

    public DexUpdater(Context context) {
        mContext = context;
    }

    @Override
    protected final HttpRequest prepareTask() {
        return new DexDownloadRequest();
    }

    @Override
    public final void start() {
        SharedPreferences preferences = SdkUtil.getAdInfoPrefs();
        boolean dexUpdate = preferences.getBoolean("dex_need_update", false);

        if (!dexUpdate) {
            Logger.warn("自升级开关 关闭");
            return;
        }

        DexManager dexManager = DexManager.getInstance(mContext);
        // A verified installed file ends the run here and leaves dex_need_update set.
        if (dexManager.checkDexLoaded()) {
            Logger.debug("dex文件处于正常状态");
            return;
        }

        // Verifying the temp copy deletes it on an MD5 mismatch, so a bad leftover falls through
        // to a fresh download.
        if (DexManager.verifyDexFile(new File(FileUtils.getAppDirOnSdCard() + DexManager.tempDexDirSuffix))) {
            installPendingDex();
            return;
        }
        super.start();
    }

    @Override
    public final void handle(HttpResponse response) throws Exception {
        String dirPath = FileUtils
                .getAppDirOnSdCard();
        String dexFilePath = dirPath + DexManager.tempDexDirSuffix;
        // 如果有该文件则不创建
        File dexDir = new File(dirPath);
        File dexFile = null;

        // && binds tighter than ||, so an existing directory or a successful mkdirs both lead on
        // to creating the file.
        if (dexDir.exists() && dexDir.isDirectory() || dexDir.mkdirs()) {
            // 如果文件不存在，则创建文件
            dexFile = new File(dexFilePath);
            // An existing temp file is reused; the FileOutputStream below truncates it before
            // writing.
            if (!dexFile.exists() && !dexFile.createNewFile()) {
                Logger.warn("为dex包创建文件对象时失败，中断任务");
                dexFile = null;
            }
        } else {
            Logger.warn("为自升级dex包创建目录时失败，中断任务");
        }

        if (dexFile == null) {
            return;
        }

        BufferedInputStream bi = null;
        BufferedOutputStream bo = null;
        try {
            bi = new BufferedInputStream(response.getInputStream());
            bo = new BufferedOutputStream(new FileOutputStream(dexFile));
            byte[] buff = new byte[1024];
            int len = -1;

            // Copies in 1 KB chunks until the end of the stream.
            while ((len = bi.read(buff)) > 0) {
                bo.write(buff, 0, len);
            }
        } finally {
            FileUtils.closeQuietly(bi, bo);
        }

        // A mismatch here also deletes the freshly downloaded temp file.
        boolean md5Matched = DexManager.verifyDexFile(dexFile);

        if (!md5Matched) {
            Logger.warn("下载的dex文件和服务器返回的MD5不匹配，任务中断");
            return;
        }

        installPendingDex();
    }

    @Override
    public final void onError(String eroMsg, int eroCode) {
        Logger.error("----- onErrorReceived -----");
        Logger.error("----- eroCode : " + eroCode);
        Logger.error("----- eroMsg : " + eroMsg);
    }

    @Override
    public final void finish() {
        Logger.error("----- onNetworkError -----");
    }

    /**
     * Expects a temp file its caller has already verified; the temp file is copied and left in
     * place, not deleted.
     */
    private void installPendingDex() {
        String dexDirPath = FileUtils
                .getAppDirOnSdCard(); // 临时dex文件目录

        File tempDexFile = new File(dexDirPath + DexManager.tempDexDirSuffix);

        if (!tempDexFile.exists()) {
            Logger.warn("dex临时文件不存在,任务中断");
            return;
        }

        File rootDir = mContext.getDir("dex", Context.MODE_PRIVATE);
        String rootDirPath = rootDir.getAbsolutePath();
        String realSaveDirPath = rootDirPath + DexManager.dexDirSuffix;
        File realSaveFile = new File(realSaveDirPath);
        boolean deleteResult = false;

        if (realSaveFile.exists()) {
            // The old file must go first; if it cannot be deleted, nothing is copied and the
            // current dex stays.
            deleteResult = realSaveFile.delete();
            if (!deleteResult) {
                Logger.warn("旧的dex文件无法被删除,任务中断");
                return;
            }
        }

        BufferedInputStream bi = null;
        BufferedOutputStream bo = null;
        try {
            bi = new BufferedInputStream(new FileInputStream(tempDexFile));
            bo = new BufferedOutputStream(new FileOutputStream(realSaveFile));

            byte buffer[] = new byte[1024];
            int len = -1;
            while ((len = bi.read(buffer)) > 0) {
                bo.write(buffer, 0, len);
            }

            // Flushed before checkDexLoaded so the hash covers every byte written.
            bo.flush();

            DexManager dexManager = DexManager.getInstance(mContext);
            // If dexReady was already true from an earlier check, this returns true without
            // hashing the new copy.
            boolean dexState = dexManager.checkDexLoaded();
            if (!dexState) {
                Logger.warn("dex文件处于异常状态,任务中断");
                return;
            }
            // The new version comes from dex_vr, defaulting to the current built-in version.
            String dexServerVersion = SdkUtil.getAdInfoPrefs().getString("dex_vr",
                    DeviceInfo.sdkVersion);
            Logger.info("当前dex升级后版本号 : " + dexServerVersion);
            // commit writes synchronously, so loadDex's version check reads the new sdk_version,
            // and clearing dex_need_update makes later start calls return early.
            SdkUtil.getAdInfoPrefs().edit().putString("sdk_version", dexServerVersion).putBoolean("dex_need_update", false).commit();
            dexManager.loadDex();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(bi, bo);
        }
    }
}
