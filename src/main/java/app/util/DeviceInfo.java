/*
 * Reads two device identifiers, the phone's device ID and the Wi-Fi hardware address, and returns
 * them encrypted with CacheKeys.encrypt, keyed by UniqueId.getCuid(). The device ID is cached in
 * the app preferences under "imei", so a value read once is reused by later calls. When no device
 * ID can be read, a fifteen-zero sentinel is returned and is never cached. If encryption throws,
 * the plain value is returned instead.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import app.net.config.AppContext;
import com.zendalia.ssp.base.util.CacheKeys;

/**
 * 获取手机的一些系统信息
 *
 */
public class DeviceInfo {
    /**
     * 读取设备的IMEI码
     *
     * @param retryCount 重试的次数
     * @return 读取不到时返回 "000000000000000"
     */
    public static String getImei(int retryCount) {
        // Ends as the cached value, the device ID, or the zero sentinel, also when an exception
        // hit before an ID was read.
        String result = "";
        // Any exception, including from the system-service cast, lands in the catch. The catch
        // uses the sentinel only if no value had been read yet.
        try {
            SharedPreferences sp = AppContext.getPrefs();

            // 重用上一次读取出来的IMEI
            String oldImei = sp.getString("imei", "");
            result = oldImei;

            // The telephony service is queried only when nothing is cached and the permission
            // check passes. Otherwise result keeps the cached value, which may be empty.
            if (TextUtils.isEmpty(oldImei) && FileUtils.checkSelfPermission("android.permission.READ_PHONE_STATE")) {
                Context c = AppContext.getContext();
                if (c != null) {
                    result = ((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                }
            }
            // Each retry re-runs the whole read with one fewer retry left. For example, retryCount
            // 2 recurses to 1 and then 0, giving up to three reads in total.
            if (TextUtils.isEmpty(result) && retryCount > 0) {
                result = getImei(--retryCount);
            }

            if (!TextUtils.isEmpty(result)) {
                // The sentinel is never stored, so later calls try to read again. A value that
                // came from the cache is written back unchanged, synchronously through commit().
                if (!"000000000000000".equals(result)) {
                    sp.edit().putString("imei", result).commit();
                }
            } else {
                // An empty result returns here, so the debug log below is skipped.
                return "000000000000000";
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (TextUtils.isEmpty(result)) result = "000000000000000";
        }

        Logger.debug("    imei  :   " + result);

        return result;
    }

    private static String encrypt(String value) {
        String encrypted = "";
        try {
            // If encryption throws, the unencrypted value is returned, so callers get the same
            // type of string either way.
            encrypted = CacheKeys.encrypt(UniqueId.getCuid(), value);
        } catch (Exception e) {
            Logger.warn("encrypt ChannelID error." + e);
            encrypted = value;
        }
        return encrypted;
    }

    public static String getEncryptedImei() {
        // Zero retries, so at most one read is attempted when the cache is empty.
        String imei = getImei(0);
        return encrypt(imei);
    }

    public static String getEncryptedMacAddress() {
        String mac = "";

        // On API 23 and later, the address is taken from the network interface named wlan0.
        // WifiManager is used only below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String interfaceName = "wlan0";
            try {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf : interfaces) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)){
                        continue;
                    }

                    byte[] bmac;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                        bmac = new byte[0];
                    } else {
                        bmac = intf.getHardwareAddress();

                    }

                    // A null hardware address ends the search with mac still empty.
                    if (bmac == null) {
                        break;
                    }

                    StringBuilder buf = new StringBuilder();
                    for (byte b : bmac) {
                        // Each byte becomes two uppercase hex digits and a colon, with negative
                        // bytes printed unsigned. For example, bytes 0x0A and 0xFF give "0A:FF:".
                        buf.append(String.format("%02X:", b));
                    }
                    if (buf.length() > 0) {
                        // Removes the trailing colon, turning "0A:FF:" into "0A:FF". An empty
                        // address stays an empty string.
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    mac = buf.toString();
                    break;
                }
            } catch (Exception e) {
            }
        } else {
            Context context = AppContext.getContext();
            if(context != null){
                try{
                    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo info = wifi.getConnectionInfo();
                    mac = info.getMacAddress();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        // Even an empty address is passed through encrypt.
        return encrypt(mac);
    }

}
