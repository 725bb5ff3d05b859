/*
 * Collects device, SIM, network, screen, locale and CPU details and returns them as simple
 * strings, ints or objects, mostly for building identifiers. Every getter takes its Context from
 * SdkUtil and catches its own failures, falling back to a placeholder such as "nul", "0", null or
 * the IMEI sentinel instead of throwing. Telephony and location reads first check the runtime
 * permission through PermissionHelper. The only shared state is the IMEI cached in the ad-info
 * SharedPreferences, which getImei reads before querying the system and writes after a real ID is
 * found. Some getters build on others: getCarrierType on getImsi, getChannelId on getImei,
 * getCpuType on getCpuInfo.
 */
package com.zendalia.ssp.base.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.core.render.PermissionHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * 收集设备信息的工具类
 */
public final class DeviceInfo {
    /**
     * Result of parsing the head of /proc/cpuinfo; arch and features are bit masks filled by
     * getCpuInfo, and getCpuType decodes only arch.
     */
    static final class CpuInfo {
        /**
         * At most one of 0x1 (ARMv5), 0x10 (ARMv6) or 0x100 (ARMv7) is set, since getCpuInfo tests
         * them with else-if; 0 when none matched.
         */
        int arch; // 架构
        /**
         * Never 0 after getCpuInfo: it defaults to 1, and a parsed 0 or an unparsable value also
         * becomes 1.
         */
        int variant; // 类型
        /**
         * Independent bits: 0x100 for neon, 0x10 for vfpv3, 0x1 for " vfp"; a line with " vfpv3"
         * sets both of the last two.
         */
        int features; // 指令集合
    }

    /**
     * 检测是否有sim卡。
     *
     * @return 是否有。
     */
    static boolean hasSim(TelephonyManager tm) {

        // SIM_STATE_UNKNOWN (0) and SIM_STATE_ABSENT (1) both count as no SIM; every higher state,
        // including locked ones, counts as present.
        if (tm.getSimState() <= TelephonyManager.SIM_STATE_ABSENT) {
            return false;
        }

        return true;
    }

    /**
     * 获取设备的IMEI码，count 为取不到时的重试次数
     */
    public static String getImei(final int count) {
        // Starts empty so the catch block can tell whether an ID was obtained before the failure.
        String imei = "";
        try {
            SharedPreferences prefs = SdkUtil.getAdInfoPrefs();
            // The cached value is tried first, so the system is only queried when nothing was
            // stored earlier.
            imei = prefs.getString(ConstantPool.IMEI, "");
            Logger.debug("imei 1:" + imei);
            if (TextUtils.isEmpty(imei)) {
                if (PermissionHelper.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
                    Context context = SdkUtil.getContext();
                    if (context != null) {
                        TelephonyManager telephonyManager = (TelephonyManager) context
                                .getSystemService(Context.TELEPHONY_SERVICE);
                        // getDeviceId can return null or empty; both are treated like a missing
                        // value by the isEmpty checks below.
                        imei = telephonyManager.getDeviceId();
                        Logger.debug("imei 2:" + imei);
                    }
                }
            }
            if (TextUtils.isEmpty(imei)) {
                if (count > 0) {
                    // Retries by recursion, each level rereading the cache and the system; for
                    // example count 2 gives up to three attempts, and the innermost level returns
                    // the sentinel, which is non-empty and so ends the chain.
                    imei = DeviceInfo.getImei(count - 1);
                    Logger.debug("imei 3:" + imei);
                }
            }
            if (TextUtils.isEmpty(imei)) {

                Logger.debug("imei 4:" + imei);
                return ConstantPool.DEFAULT_IMEI;
            }
            // 只有不等于000000000000000的时候才存储
            if (!ConstantPool.DEFAULT_IMEI.equals(imei)) {
                Logger.debug("imei 5:" + imei);
                // commit writes synchronously and its result is ignored.
                prefs.edit().putString(ConstantPool.IMEI, imei).commit();
            }
        } catch (Exception e) {
            // If an exception is thrown before an ID was read, the sentinel is returned.
            Logger.debug("imei 6:" + imei);
            e.printStackTrace();
            if (TextUtils.isEmpty(imei)) imei = ConstantPool.DEFAULT_IMEI;
        }
        Logger.debug("    imei  :   " + imei);
        return imei;
    }


    /**
     * 获取手机IMSI信息
     */
    public static String getImsi() {
        // Stays "nul" when the permission is missing or the lookup throws; getSubscriberId itself
        // may also yield null.
        String imsi = "nul";
        try {

            if (PermissionHelper.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager telephonyManager = (TelephonyManager) SdkUtil.getContext().getSystemService(
                        Context.TELEPHONY_SERVICE);
                imsi = telephonyManager.getSubscriberId();
            } else {
                Logger.error("获取IMSI 失败  没有权限");
            }
        } catch (Exception e) {
            Logger.warn("获取IMSI 失败");
            e.printStackTrace();
        }
        return imsi;
    }



    /**
     * Maps the IMSI prefix to a small code: "46000" and "46002" give 1, "46001" gives 3, "46003"
     * gives 2, and any other prefix or the "nul" placeholder gives 0.
     */
    public static int getCarrierType() {
        int res = 0;
        try {
            // A null IMSI makes startsWith throw; the catch below leaves res at 0.
            String imsi = getImsi();
            if (imsi.startsWith("46000")) {
                res = 1;
            } else if (imsi.startsWith("46002")) {
                res = 1;
            } else if (imsi.startsWith("46001")) {
                res = 3;
            } else if (imsi.startsWith("46003")) {
                res = 2;
            }
        } catch (Exception e) {
            Logger.warn("获取手机服务商名字 失败");
            e.printStackTrace();
        }
        return res;
    }




    /**
     * 读移动联通信息
     */
    public static String getCellularId() {
        // Reading the cell location needs the location permission; without it, like with no SIM or
        // no ID, "0" is returned.
        if (!PermissionHelper.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Logger.error("获取CellularId 失败  没有权限");
            return "0";
        }
        String cellularId = "";
        try {
            Context context = SdkUtil.getContext();
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (!hasSim(telephonyManager)) {
                Logger.warn("没有sim卡");
                return "0";
            }
            // cell id
            CellLocation location = telephonyManager.getCellLocation();
            if (location != null) {
                if (location instanceof GsmCellLocation) {
                    GsmCellLocation loc = (GsmCellLocation) location;
                    // Appending to the empty string turns the int into its decimal text, e.g. cid
                    // 12345 gives "12345".
                    cellularId += loc.getCid();
                } else {
                    // Any other CellLocation subtype leaves the string empty, which ends as "0".
                    if (location instanceof CdmaCellLocation) {
                        CdmaCellLocation loc = (CdmaCellLocation) location;
                        cellularId += loc.getBaseStationId();
                    }
                }
            }

        } catch (Exception e) {
            Logger.warn("getCellularId 失败");
            e.printStackTrace();
        }
        // Covers a null location, an unsupported location type and an exception before any value
        // was read.
        if (TextUtils.isEmpty(cellularId)) {
            return "0";
        }
        return cellularId;
    }


    /**
     * 获取基站信息
     */
    public static String getLac() {
        // Same permission, SIM and fallback rules as getCellularId; only the fields read differ.
        if (!PermissionHelper.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Logger.error("获取Lac 失败  没有权限");
            return "0";
        }
        String lac = "";
        try {
            Context context = SdkUtil.getContext();
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (!hasSim(telephonyManager)) {
                Logger.warn("没有sim卡");
                return "0";
            }
            // 位置区码
            CellLocation location = telephonyManager.getCellLocation();
            if (location != null) {

                if (location instanceof GsmCellLocation) {
                    GsmCellLocation loc = (GsmCellLocation) location;
                    // GSM cells report the location area code, CDMA cells the network ID; both are
                    // turned into decimal text by appending.
                    lac += loc.getLac();
                } else if (location instanceof CdmaCellLocation) {
                    CdmaCellLocation loc = (CdmaCellLocation) location;
                    lac += loc.getNetworkId();
                }
            }
        } catch (Exception e) {
            Logger.warn("Get Lac 失败");
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(lac)) {
            return "0";
        }
        return lac;
    }



    public static String getMcc() {
        // Default used when the service is missing, the operator string is null or too short, or
        // the lookup throws.
        String mcc = "460";
        try {

            TelephonyManager tm = (TelephonyManager) SdkUtil.getContext().getSystemService(
                    Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String operator = tm.getNetworkOperator();
                // Needs more than three characters, so a string of exactly three is ignored and
                // the default kept; "46001" gives "460".
                if (operator != null && operator.length() > 3) {
                    mcc = operator.substring(0, 3);
                }
            }
        } catch (Exception e) {
            Logger.warn("get Mcc 失败");
            e.printStackTrace();
        }

        return mcc;
    }


    /**
     * 获取当前连接WIFI的BSSID
     */
    public static String getWifiBssid() {
        // "0" is kept only when the manager or the connection info is null or an exception occurs;
        // otherwise whatever getBSSID returns, null included, is returned.
        String mac = "0";
        try {
            Context context = SdkUtil.getContext();
            WifiManager mWiFiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (mWiFiManager != null) {
                WifiInfo mWiFiInfo = mWiFiManager.getConnectionInfo();
                if (mWiFiInfo != null) {
                    mac = mWiFiInfo.getBSSID();
                }
            }
        } catch (Exception e) {
            Logger.warn("获取手机mac地址 失败");
            e.printStackTrace();
        }

        return mac;
    }


    /**
     * 获取Android的ID，不足16位时补"2"，超过时截取前16位
     */
    public static String getAndroidId() {
        // Always normalised to exactly 16 characters unless it could not be read at all.
        String androidId;

        try {
            Context context = SdkUtil.getContext();
            ContentResolver cr = context.getContentResolver();
            // A null ANDROID_ID makes trim throw, so that case also returns "nul".
            androidId = Secure.getString(cr, Secure.ANDROID_ID).trim();
        } catch (Exception e) {
            Logger.warn("获取Android ID 失败");
            e.printStackTrace();
            return "nul";
        }

        try {
            // Number of characters to pad; for "a1b2c3" (6 chars) it is 10, giving "a1b2c3"
            // followed by ten "2"s, while a 20-character ID gives a negative number and is cut to
            // its first 16.
            int length = 16 - androidId.length();
            if (length <= 0)
                return androidId.substring(0, 16);
            StringBuilder buffer = new StringBuilder(androidId);
            while (length > 0) {
                buffer.append("2");
                --length;
            }
            return buffer.toString();
        } catch (Exception e) {
            Logger.warn("获取Android ID 失败");
            e.printStackTrace();
        }
        return androidId;
    }



    /**
     * 获取经纬度
     */
    public static Location getLocation() {
        // Returns null, not a placeholder, so callers must null-check the result.
        if (!PermissionHelper.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Logger.error("获取经纬度失败  没有权限");
            return null;
        }
        try {
            LocationManager locationManager = (LocationManager) SdkUtil.getContext().getSystemService(
                    Context.LOCATION_SERVICE);
            // Only enabled providers are listed; GPS is preferred over network when both are on.
            List<String> providers = locationManager.getProviders(true);
            String locationProvider = null;
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                locationProvider = LocationManager.GPS_PROVIDER;
            } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                locationProvider = LocationManager.NETWORK_PROVIDER;
            }
            Logger.debug("locationProvider   -   " + locationProvider);
            // Uses the cached last fix only, without requesting an update, so the result may be
            // stale or null; when neither provider is enabled the provider name is null and the
            // catch below yields null.
            Location location = locationManager.getLastKnownLocation(locationProvider);
            return location;
        } catch (Exception e) {
            Logger.warn("获取经纬度失败");
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 获取channelId
     *
     * @return channelId
     */
    public static String getChannelId() {
        // Count 0 means a single attempt with no retry; the result is the cached or system IMEI,
        // or the sentinel.
        String channelId = getImei(0);
        try {
            // Encrypts with the CUID as the first argument; if that fails, the plain IMEI is
            // returned unchanged.
            channelId = CacheKeys.encrypt(CuidProvider.getCuid(), channelId);
        } catch (Exception e) {
            Logger.warn("encrypt ChannelID error." + e);
        }
        return channelId;
    }

    public static String getEncryptedMacAddress() {
        String mac = NetworkUtils.getMacAddress();
        try {
            // As in getChannelId, a failed encryption returns the unencrypted MAC address.
            mac = CacheKeys.encrypt(CuidProvider.getCuid(), mac);
        } catch (Exception e) {
            Logger.warn("encrypt ChannelID error." + e);
        }
        return mac;
    }

    /**
     * 调用系统浏览器打开指定链接
     */
    public static boolean openBrowser(String url) {
        boolean ret = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Needed because the Context from SdkUtil may not be an Activity, and starting an
            // activity from a non-Activity context requires a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            SdkUtil.getContext().startActivity(intent);
            ret = true;
        } catch (ActivityNotFoundException e) {
            Logger.warn("跳转系统浏览器 失败");
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 获取当前App的版本号
     */
    public static String getAppVersion() {
        String appVersion = "nul";
        try {
            appVersion = SdkUtil.getContext().getPackageManager().getPackageInfo(
                    SdkUtil.getContext().getPackageName(), 16384).versionName;
        } catch (Exception e) {
            Logger.warn("AppVersionInfo 获取失败");
            e.printStackTrace();
        }
        return appVersion;
    }

    /**
     * 数据压缩
     */
    public static byte[] gzipCompress(byte[] tempByte) {
        GZIPOutputStream gzip = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        byte[] tempByte_1 = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(byteArrayOutputStream);
            gzip.write(tempByte);
            // finish writes the gzip trailer; reading the buffer before it would give an
            // incomplete stream.
            gzip.finish();
            gzip.close();
            tempByte_1 = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
        } catch (Exception e) {
            Logger.warn("GZip压缩失败");
            e.printStackTrace();
        }
        // Null when compression failed, so callers must check before sending.
        return tempByte_1;
    }


    public static String getLanguage() {
        String language = "nul";
        try {
            // Gives the language code of the current configuration's locale, e.g. "zh" or "en".
            language = SdkUtil.getResources().getConfiguration().locale.getLanguage();
        } catch (Exception e) {
            Logger.warn("系统语言 获取失败");
            e.printStackTrace();
        }
        return language;
    }

    @SuppressLint("NewApi")
    public static String getResolution() {
        String resolution = "nul";// 分辨率 ，格式：640_480
        try {
            // 获取屏幕分辨率
            WindowManager wm = (WindowManager) SdkUtil.getContext().getSystemService(
                    Context.WINDOW_SERVICE);
            Display dp = wm.getDefaultDisplay();
            int with = 0;
            int height = 0;

            // Newer APIs fill a Point through getSize; older ones fall back to getWidth and
            // getHeight.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point point = new Point();
                dp.getSize(point);
                with = point.x;
                height = point.y;
            } else {
                with = dp.getWidth();
                height = dp.getHeight();
            }
            // Width first, joined by an underscore, e.g. 1080 by 1920 gives "1080_1920".
            resolution = with + "_" + height;
        } catch (Exception e) {
            Logger.warn("手机分辨率 获取失败");
            e.printStackTrace();
        }
        return resolution;
    }




    public static boolean isRooted() {
        boolean isPathRooted = false;

        try {
            String[] paths = { "/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/",
                    "/vendor/bin/" };
            for (int i = 0; i < paths.length; i++) {
                // Only checks for an "su" file in each listed directory and stops at the first
                // hit; it does not run anything.
                isPathRooted = new File(paths[i] + "su").exists();
                if (isPathRooted)
                    break;
            }

        } catch (Exception e) {
            Logger.warn("root检测失败");
            e.printStackTrace();
        }
        return isPathRooted;
    }


    /**
     * 蓝牙mac地址
     */
    public static String getBluetoothMac() {
        String macAddress = "nul";
        try {
            BluetoothAdapter mBluetoothAdapt = BluetoothAdapter.getDefaultAdapter();
            // getDefaultAdapter returns null on devices without Bluetooth, and the resulting
            // exception leaves "nul".
            macAddress = mBluetoothAdapt.getAddress();
            Logger.debug("蓝牙 mac  ：  " + macAddress);
        } catch (Exception e) {
            Logger.warn("蓝牙Mac地址获取失败");
            e.printStackTrace();
        }
        return macAddress;
    }




    public static String getSerial() {
        String serial = "nul";
        try {
            // From P on, the serial is read through getSerial only with the phone-state
            // permission; without it the code falls through to Build.SERIAL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && PermissionHelper.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
                serial = Build.getSerial();
            } else {
                // Below GINGERBREAD the SERIAL field is not used and "nul" is returned straight
                // away.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                    return "nul";
                } else {
                    serial = Build.SERIAL;
                }
            }
        } catch (Exception e) {
            Logger.warn("pseudo-unique ID 获取失败");
            e.printStackTrace();
        }
        return serial;
    }


    public static String getCpuType() {
        String cpuType = "nul";
        try {
            // getCpuInfo returns null when the file was empty or unreadable; the field access then
            // throws, and the catch leaves cpuType as "nul".
            CpuInfo info = getCpuInfo();
            // Tests the bits in the order set by getCpuInfo, so at most one branch matches; arch 0
            // gives "unknown".
            if ((info.arch & 0x01) == 0x01) {
                cpuType = "armv5";
            } else if ((info.arch & 0x10) == 0x10) {
                cpuType = "armv6";
            } else if ((info.arch & 0x100) == 0x100) {
                cpuType = "armv7";
            } else {
                cpuType = "unknown";
            }
        } catch (Exception e) {
            Logger.warn("CPU 类型获取失败");
            e.printStackTrace();

        }
        return cpuType;
    }


    private static CpuInfo getCpuInfo() {
        String text = "";
        RandomAccessFile cpuInfoFile = null;
        try {
            // A single read of at most 1024 bytes, so markers or the "CPU variant" line further
            // down the file are not seen.
            byte[] buffer = new byte[1024];
            cpuInfoFile = new RandomAccessFile("/proc/cpuinfo", "r");
            if (cpuInfoFile.read(buffer) != -1) {
                text = new String(buffer, "UTF-8");
            }
            // 去掉末尾的0
            int index = text.indexOf(0);
            if (index != -1) {
                text = text.substring(0, index);
            }
        } catch (IOException e) {
            text = "";
            Logger.warn("CPU info 获取失败");
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(cpuInfoFile);
        }

        // An empty or failed read returns null rather than a CpuInfo with zero fields.
        if (text == null || "".equals(text)) {
            return null;
        }
        CpuInfo info = new CpuInfo();
        info.arch = 0;
        info.features = 0;
        info.variant = 1;
        // Only the first matching version is recorded; text containing both "ARMv6" and "ARMv7"
        // gets the ARMv6 bit.
        if (text.contains("ARMv5")) {
            info.arch |= 1;
        } else if (text.contains("ARMv6")) {
            info.arch |= 1 << 4;
        } else if (text.contains("ARMv7")) {
            info.arch |= 1 << 8;
        }
        if (text.contains("neon")) {
            info.features |= 1 << 8;
        }
        if (text.contains("vfpv3")) {
            info.features |= 1 << 4;
        }
        if (text.contains(" vfp")) {
            info.features |= 1;
        }

        String[] lines = text.split("\n");
        for (String line : lines) {
            // Every matching line is parsed, so the last "CPU variant" line seen wins.
            if (line.contains("CPU variant")) {
                int index = line.indexOf(": ");
                if (index >= 0) {
                    try {
                        // Integer.decode accepts hex, so ": 0x7" gives 7; a value that does not
                        // parse falls back to 1.
                        info.variant = Integer.decode(line.substring(index + 2)).intValue();
                        info.variant = info.variant == 0 ? 1 : info.variant;
                    } catch (NumberFormatException e) {
                        info.variant = 1;
                    }
                }
            }
        }
        return info;
    }

    public static String getCpuSerial() {
        String line = "";
        // Returned unchanged when no "Serial" line is found within the first 99 lines or the
        // command fails.
        String serial = "0000000000000000";
        LineNumberReader input = null;
        try {
            Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            input = new LineNumberReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            // Reads at most 99 lines (i from 1 to 99) and stops early at end of stream.
            for (int i = 1; i < 100; i++) {
                line = input.readLine();
                if (line != null) {
                    if (line.contains("Serial")) {
                        // If the line has no colon, indexOf gives -1 and the whole line is taken,
                        // trimmed.
                        int indexStart = line.indexOf(":") + 1;
                        int indexEnd = line.length();
                        serial = line.substring(indexStart, indexEnd).trim();
                        break;
                    }
                } else {
                    break;
                }
            }
        } catch (Exception ex) {
            Logger.warn("CPU 序列号 获取失败");
            ex.printStackTrace();
        } finally {
            FileUtils.closeQuietly(input);
        }

        return serial;
    }

}
