/*
 * Returns a per-install identifier by looking in turn at a static field, private preferences, an
 * encrypted backup file on external storage and a system setting. It generates a new one only when
 * all of these are empty. A value found on disk is copied into the system setting, while a
 * generated value goes to the system setting, the backup file and the preferences. The result
 * stays in the static field, so later calls in the process skip all I/O.
 */
package app.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import app.net.config.AppContext;
import com.zendalia.ssp.base.util.CacheKeys;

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

/**
 * 唯一ID: {@link #getCuid()}
 */
public final class UniqueId {

    // SD卡备份的加解密密钥
    private static final String CUID_KEY = "REPLACE_WITH_KEY";

    /**
     * An empty string counts as unset, so an empty stored value makes each call search again.
     */
    private static String cachedCuid;

    public static String getCuid() {
        if (TextUtils.isEmpty(cachedCuid)) {
            cachedCuid = AppContext.getContext().getSharedPreferences("hj_cuid_cache", Context.MODE_PRIVATE).getString("hj_cuid_cache", "");
        }
        // 从SD卡中获取
        if (TextUtils.isEmpty(cachedCuid)) {
            String diskCuid = "";
            // The backup is read only when the external-storage write permission is granted.
            if (FileUtils.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                File file = new File(Environment.getExternalStorageDirectory(), "zendalia/.cuid");
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

                    StringBuilder builder = new StringBuilder();
                    String line;
                    // Lines are joined without separators, which drops the newlines that encode
                    // inserts every 76 characters.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }

                    final String content = builder.toString();
                    if (!TextUtils.isEmpty(content.trim())) {
                        // The text is Base64-decoded, decrypted with CUID_KEY as both arguments,
                        // and read as UTF-8. Exceptions from these steps land in the generic catch
                        // and leave diskCuid empty.
                        diskCuid = new String(CacheKeys.decrypt(CUID_KEY, CUID_KEY, Base64Codec.decode(content.getBytes("UTF-8"))), "UTF-8");
                    }
                } catch (FileNotFoundException e) {
                    Logger.debug("No sdcard backup found!");
                } catch (IOException e) {
                    Logger.warn("Read sdcard backup fail!\r\n" + e);
                } catch (Exception e) {
                    Logger.warn("Decode sdcard backup fail!\r\n" + e);
                } finally {
                    // reader is still null when opening the file failed, and closeQuietly skips
                    // nulls.
                    FileUtils.closeQuietly(reader);
                }
            } else {
                Logger.error("从外部存储获取CUID失败   没有权限");
            }

            // 更新到系统设置
            if (!TextUtils.isEmpty(diskCuid)) {
                Logger.debug("<<< Get CUID from ext : " + diskCuid);
                // A value recovered from disk is not written to the preferences, so a new process
                // reads the file again.
                putSystemSetting("com.zendalia.stub.cuid.20140311.v1", diskCuid);
            }
            cachedCuid = diskCuid;
        }

        if (TextUtils.isEmpty(cachedCuid)) {
            String systemCuid = "";
            try {
                // Settings.System.getString returns null for an absent name, and isEmpty treats
                // that like an empty string.
                systemCuid = Settings.System.getString(AppContext.getContext().getContentResolver(), "com.zendalia.stub.cuid.20140311.v1");
                Logger.debug("<<< Try to get CUID from sys : " + systemCuid);
            } catch (Exception e) {
                Logger.warn("Settings.System.getString or putString failed" + e);
            }
            cachedCuid = systemCuid;
        }

        if (TextUtils.isEmpty(cachedCuid)) {
            Logger.debug("**** createCuid ****");

            String imei = DeviceInfo.getImei(0);

            // Stays "nul" when reading the Android ID throws, for example when it is null and trim
            // fails. This fallback is not padded.
            String androidId = "nul";
            try {
                androidId = Settings.Secure.getString(AppContext.getContext().getContentResolver(), "android_id").trim();
                // 补齐或截取到16位
                int diff = 16 - androidId.length();
                // Shorter IDs are padded with '2' and longer ones are cut, so a 14-character ID
                // gets "22" appended. An ID of exactly 16 characters passes through substring
                // unchanged.
                if (diff > 0) {
                    StringBuilder builder = new StringBuilder(androidId);
                    while (diff-- > 0) {
                        builder.append("2");
                    }

                    androidId = builder.toString();
                } else {
                    androidId = androidId.substring(0, 16);
                }
            } catch (Exception e) {
                Logger.warn("获取Android ID 失败");
                e.printStackTrace();
            }

            String cuid = "";

            String uuid = UUID.randomUUID().toString();
            Logger.debug("uuid: " + uuid);

            // The random UUID makes each generation differ, so the ID stays stable only through
            // its stored copies.
            String seed = imei + androidId + uuid;
            cuid = CacheKeys.generateHash(seed);
            Logger.debug("CUID-generated: " + cuid);

            // Written before the empty check below, and only when WRITE_SETTINGS is granted.
            putSystemSetting("com.zendalia.stub.cuid.20140311.v1", cuid);
            if (!TextUtils.isEmpty(cuid)) {
                StringBuilder builder = new StringBuilder();
                builder.append(Environment.getExternalStorageDirectory().getAbsolutePath()).append(File.separator);
                builder.append("zendalia" + File.separator);
                Logger.debug("SD下的应用目录   :   " + builder.toString());
                String external = builder.toString();

                BufferedWriter writer = null;
                try {
                    // The backup file is overwritten, not appended. If the directory cannot be
                    // made, nothing is written.
                    if (FileUtils.ensureDirectory(external)) {
                        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(external, ".cuid"), false), "UTF-8"));

                        byte[] encrypted = CacheKeys.encrypt(CUID_KEY, CUID_KEY, cuid.getBytes("UTF-8"));
                        String encoded = Base64Codec.encode(encrypted, "UTF-8");
                        Logger.debug(">>> Write encoded ：\r\n" + encoded);

                        writer.write(encoded);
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

            // commit writes synchronously and stores the value even when it is empty.
            SharedPreferences.Editor editor = AppContext.getContext().getSharedPreferences("hj_cuid_cache", Context.MODE_PRIVATE).edit();
            editor.putString("hj_cuid_cache", cuid);
            editor.commit();

            cachedCuid = cuid;
        }

        return cachedCuid;
    }

    private static void putSystemSetting(String name, String value) {
        Context appContext = AppContext.getContext();
        // Without WRITE_SETTINGS this does nothing, and errors from the settings provider are
        // logged and swallowed.
        boolean permit = appContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
        if (permit) {
            try {
                Settings.System.putString(appContext.getContentResolver(), name, value);
            } catch (Exception e) {
                Logger.warn("Settings.System.getString or putString failed" + e);
            }
        }
    }


}
