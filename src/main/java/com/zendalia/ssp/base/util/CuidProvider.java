/*
 * Returns a device identifier and keeps copies of it in several stores, so a later call can
 * recover it when some of them are gone. getCuid checks, in order, the in-memory field, a private
 * preferences entry, an encrypted Base64 file on external storage and a system settings key, and
 * stops at the first non-empty value. Only when all are empty does it create a new value and write
 * it to settings, the file and the preferences. saveToSettings is the single writer for the
 * settings key.
 */
package com.zendalia.ssp.base.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings.System;
import android.text.TextUtils;

import com.zendalia.ssp.base.core.render.PermissionHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.UUID;

public final class CuidProvider {
    /**
     * Process-wide cache: once it is non-empty, later calls return it without touching storage.
     */
    private static String cuid;

    public static String getCuid() {

        if (TextUtils.isEmpty(cuid)) {
            cuid = SdkUtil.getContext().getSharedPreferences("hj_cuid_cache", Context.MODE_PRIVATE).getString(
                    "hj_cuid_cache", "");
        }
        if (TextUtils.isEmpty(cuid)) {
            String extCuid = "";
            // Reading the backup depends on the write-storage permission; without it this step
            // leaves extCuid empty.
            boolean hasPermission = PermissionHelper.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE");
            if (!hasPermission) {
                Logger.error("从外部存储获取CUID失败   没有权限");
            } else {
                File backupFile = new File(Environment.getExternalStorageDirectory(),
                        "zendalia/.cuid");
                BufferedReader reader = null;
                try {
                    InputStreamReader inputReader = new InputStreamReader(new FileInputStream(backupFile),
                            "UTF-8");
                    reader = new BufferedReader(inputReader);
                    String line = null;
                    StringBuilder sb = new StringBuilder();

                    // Lines are joined without separators, which drops the newlines that encode
                    // inserts every 76 characters.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    String toDecode = sb.toString();
                    if (!TextUtils.isEmpty(toDecode.trim())) {
                        // The file holds Base64 of encrypted bytes, so it is decoded, then
                        // decrypted, then read as UTF-8. Any failure, including a missing file, is
                        // logged and leaves extCuid empty, and the lookup moves on to settings.
                        extCuid = new String(CacheKeys.decrypt("YOUR_CUID_KEY_16", "YOUR_CUID_KEY_16",
                                Base64Codec.decode(toDecode.getBytes("UTF-8"))), "UTF-8");
                    }
                } catch (FileNotFoundException e) {
                    Logger.debug("No sdcard backup found!");
                } catch (IOException e) {
                    Logger.warn("Read sdcard backup fail!\r\n" + e);
                } catch (Exception e) {
                    Logger.warn("Decode sdcard backup fail!\r\n" + e);
                } finally {
                    FileUtils.closeQuietly(reader);
                }
            }
            if (!TextUtils.isEmpty(extCuid)) {
                Logger.debug("<<< Get CUID from ext : " + extCuid);
                // A value recovered from the file is copied into system settings but not into the
                // preferences entry.
                saveToSettings("com.zendalia.stub.cuid.20140311.v1", extCuid);
            }
            // Assigned even when empty, so the next check still falls through to settings.
            cuid = extCuid;
        }
        if (TextUtils.isEmpty(cuid)){
            String sysCuid = "";
            
            try {
                // getString returns null when the key is absent; TextUtils.isEmpty treats null as
                // empty, so creation still runs.
                sysCuid = System.getString(SdkUtil.getContext().getContentResolver(), "com.zendalia.stub.cuid.20140311.v1");
                Logger.debug("<<< Try to get CUID from sys : " + sysCuid);
            } catch (Exception e) {
                Logger.warn("Settings.System.getString or putString failed" + e);
            }
            cuid = sysCuid;
        }
        // Reached only when every store came back empty.
        if (TextUtils.isEmpty(cuid)) {
            Logger.debug("**** createCuid ****");

            String imei = DeviceInfo.getImei(0);
            String androidId = DeviceInfo.getAndroidId();
            String newCuid = "";
            UUID randomUuid = UUID.randomUUID();
            String uuid = randomUuid.toString();
            Logger.debug("uuid: " + uuid);
            // The random UUID makes each generated value different, even on the same device, so
            // stability depends on the stored copies and not on imei or androidId.
            newCuid = CacheKeys.generateHash(imei + androidId + uuid);
            Logger.debug("CUID-generated: " + newCuid);
            // Written to settings before the file, so a failed file write still leaves this copy.
            saveToSettings("com.zendalia.stub.cuid.20140311.v1", newCuid);

            if (!TextUtils.isEmpty(newCuid)) {
                String appDir = new File(Environment.getExternalStorageDirectory(), "zendalia").getPath();
                BufferedWriter writer = null;
                try {
                    // If the directory cannot be created, the backup file is skipped without an
                    // error.
                    if (FileUtils.ensureDirectory(appDir)) {
                        File backupFile = new File(appDir, ".cuid");
                        // Opening with false replaces any older backup instead of appending to it.
                        FileOutputStream outputStream = new FileOutputStream(backupFile, false);
                        writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                        // Uses the same two arguments as the decrypt call above, so the file can
                        // be read back through decode and decrypt.
                        byte[] encryptCuid = CacheKeys.encrypt("YOUR_CUID_KEY_16",
                                "YOUR_CUID_KEY_16", newCuid.getBytes("UTF-8"));
                        String toWrite = Base64Codec.encode(encryptCuid, "UTF-8");
                        Logger.debug(">>> Write encoded ：\r\n" + toWrite);
                        writer.write(toWrite);
                        writer.flush();
                    }
                } catch (IOException e) {
                    Logger.warn("Write sdcard backup fail!\r\n" + e);
                } catch (Exception e) {
                    Logger.warn("Encode sdcard backup fail!\r\n" + e);
                } finally {
                    FileUtils.closeQuietly(writer);
                }

            }

            // The preferences copy is written last and written every time, even when newCuid came
            // back empty.
            SharedPreferences.Editor editor = SdkUtil.getContext()
                    .getSharedPreferences("hj_cuid_cache", Context.MODE_PRIVATE).edit();
            editor.putString("hj_cuid_cache", newCuid);
            editor.commit();

            cuid = newCuid;
        }

        return cuid;
    }

    /**
     * Does nothing without WRITE_SETTINGS; exceptions from the settings provider are logged and
     * swallowed, so callers never see a failure.
     */
    private static void saveToSettings(String key, String value) {
        Context appCtx = SdkUtil.getContext();
        boolean granted = appCtx.checkCallingOrSelfPermission(Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            try {
                System.putString(appCtx.getContentResolver(), key, value);
            } catch (Exception e) {
                Logger.warn("Settings.System.getString or putString failed" + e);
            }
        }
    }

}
