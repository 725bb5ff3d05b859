/*
 * Reads device network state through Android system services reached via SdkUtil's context:
 * connection class in two different numeric codings, connectivity, roaming, Wi-Fi details, MAC and
 * local IP addresses, and neighbouring cells written into a JSONStringer. The Wi-Fi and roaming
 * getters catch their own failures and fall back to "", "nul" or 0 instead of throwing. Instances
 * separately hold an insertion-ordered map of URLs with a current index into it.
 */
package com.zendalia.ssp.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;

public final class NetworkUtils {
    /**
     * Key under which the constructor stores the first URL; putting this key again replaces that
     * URL while keeping its position in the map.
     */
    private static final String URL_KEY_DEFAULT = "URL_KEY_DEFAULT";
    /**
     * Insertion order matters, because currentIndex counts entries in this order.
     */
    public LinkedHashMap<String, String> urlMap = new LinkedHashMap<>();
    public int currentIndex;
    public HashMap<String, Object> paramMap = new HashMap<>();

    /**
     * 返回当前网络状态
     *
     * @return 0:无网络 1:wifi 2:4G 3:3G 4:2G
     */
    public static int getNetworkClass() {
        // 0 also covers a missing connectivity service, types that are neither Wi-Fi nor mobile,
        // such as Ethernet, and mobile subtypes not listed below. Example: an active mobile
        // network with subtype UMTS yields 3.
        int netType = 0;//无网络
        ConnectivityManager cm = (ConnectivityManager) SdkUtil.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return netType;
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) return netType;
        int nType = info.getType();
        if (nType == ConnectivityManager.TYPE_WIFI) netType = 1;
        else if (nType == ConnectivityManager.TYPE_MOBILE) {
            int nSubType = info.getSubtype();
            // Subtypes are matched one by one; any subtype missing from these lists falls to the
            // default and reads the same as no network.
            switch (nSubType) {
                case TelephonyManager.NETWORK_TYPE_LTE:
                    netType = 2;
                    break;
                // 3G   极低的是2G，其余都是3G
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    netType = 3;
                    break;
                // 2G
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    netType = 4;
                    break;
                default:
                    netType = 0;
                    break;
            }
        }
        return netType;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and reports itself connected; no active network
        // gives false.
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null) {
            return mNetworkInfo.isConnected();
        }
        return false;
    }


    /**
     * 返回当前网络状态
     *
     * @return -1:无网络 2:wifi 4:2G 5:3G 6:4G
     */
    public static int getNetworkType() {
        // Same subtype grouping as getNetworkClass, recoded as Wi-Fi 2, 2G 4, 3G 5, LTE 6. A
        // missing connectivity service and unlisted subtypes give 0, while only a null active
        // network gives -1, so both 0 and -1 can mean no usable class.
        int netType = 0;//无网络
        ConnectivityManager cm = (ConnectivityManager) SdkUtil.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return netType;
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) return -1;
        int nType = info.getType();
        if (nType == ConnectivityManager.TYPE_WIFI) netType = 2;
        else if (nType == ConnectivityManager.TYPE_MOBILE) {
            int nSubType = info.getSubtype();
            switch (nSubType) {
                case TelephonyManager.NETWORK_TYPE_LTE:
                    netType = 6;
                    break;
                // 3G   极低的是2G，其余都是3G
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    netType = 5;
                    break;
                // 2G
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    netType = 4;
                    break;
                default:
                    netType = 0;
                    break;
            }
        }
        return netType;
    }

    public static String getMacAddress() {
        String mac = "";
        // From Android 6.0 the Wi-Fi manager is not asked; the hardware address of the interface
        // named wlan0 is read directly instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String interfaceName = "wlan0";
            try {
                // Collections.list copies the enumeration so it can be looped with for-each; any
                // exception in this block is ignored and "" is returned.
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf : interfaces) {
                    // The name match ignores case; the first matching interface decides the
                    // result, and no match ends the loop and returns "".
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                    byte[] bytes = new byte[0];
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                        bytes = intf.getHardwareAddress();
                    if (bytes == null)
                        return "";
                    StringBuilder buf = new StringBuilder();
                    for (byte aByte : bytes) {
                        // %02X on a Byte prints negative values unsigned, so (byte)0xAB gives AB;
                        // bytes {0x0A, 0xAB} build "0A:AB:" and the trailing colon is removed
                        // below.
                        buf.append(String.format("%02X:", aByte));
                    }
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    return buf.toString();
                }
            } catch (Exception ignored) {
            }
            return "";
        } else {
            // Below Android 6.0 the address comes from WifiInfo; a null context or any exception
            // leaves the empty string.
            Context context = SdkUtil.getContext();
            if (context != null) {
                try {
                    WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiinfo = wifimanager.getConnectionInfo();
                    return wifiinfo.getMacAddress();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return mac;
        }
    }


    /**
     * The URL becomes the only initial entry, and currentIndex 0 points at it.
     */
    public NetworkUtils(String url, String path) {
        urlMap.put(URL_KEY_DEFAULT, url);
        currentIndex = 0;
    }

    /**
     * 获取当前的地址
     *
     * @return 当前的Url
     */
    public final Object getCurrentUrl() {
        // Walks keys in insertion order until the position equals currentIndex. Example: entries
        // A, B, C with currentIndex 1 return B's URL; a negative index or one at or past the size
        // returns null.
        int index = 0;
        for (String key : urlMap.keySet()) {
            if (index == currentIndex) {
                return urlMap.get(key);
            }
            index++;
        }
        return null;
    }

    /**
     * 可用的Url中是否包含此Url
     *
     * @param url URL
     * @return < p >true：包含<p>false：不包含
     */
    public final boolean containsUrl(Object url) {
        // Compares against the stored values, not keys; null is rejected before the lookup.
        if (url != null) {
            return urlMap.containsValue(url);
        }
        return false;
    }

    /**
     * 获取本地手机的IP地址
     *
     * @return IP
     */
    public static String getLocalIpAddress() {
        // Returns the first non-loopback address in the order interfaces and their addresses are
        // enumerated, which may be IPv4 or IPv6 and need not belong to Wi-Fi; none found or a
        // SocketException gives "".
        try {
            /* 获取本地设备的所有网络接口*/
            for (Enumeration<NetworkInterface> enumerationNi = NetworkInterface
                    .getNetworkInterfaces(); enumerationNi.hasMoreElements();) {

                NetworkInterface networkInterface = enumerationNi.nextElement();
                /*
                 * 得到每一个网络接口绑定的所有ip
                 */
                for (Enumeration<InetAddress> enumIpAddr = networkInterface
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }


    @SuppressWarnings("ConstantConditions")
    public static String getWifiNetworkId() {
        String wifiName;
        try {
            // A null context, missing service or null connection info all end in the catch and
            // give the string "nul"; otherwise the int id is turned into text, e.g. 3 becomes "3".
            WifiManager wifiManager = (WifiManager) SdkUtil.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            wifiName = wifiInfo.getNetworkId() + "";
        } catch (Exception e) {
            wifiName = "nul";
        }
        return wifiName;
    }

    @SuppressWarnings("ConstantConditions")
    public static String getWifiMacAddress() {
        String wifiMacAddress;
        try {
            WifiManager wifiManager = (WifiManager) SdkUtil.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Returned exactly as WifiInfo reports it; any failure gives the string "nul".
            wifiMacAddress = wifiInfo.getMacAddress();
        } catch (Exception e) {
            wifiMacAddress = "nul";
        }
        return wifiMacAddress;
    }

    @SuppressWarnings("ConstantConditions")
    public static String getSSID() {
        String wifiName;
        try {
            WifiManager wifiManager = (WifiManager) SdkUtil.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // The SSID text is passed through as WifiInfo reports it; failures give "nul".
            wifiName = wifiInfo.getSSID();
        } catch (Exception e) {
            wifiName = "nul";
        }
        return wifiName;
    }

    @SuppressWarnings("ConstantConditions")
    public static int getWifiLinkSpeed() {
        int speed;
        try {
            WifiManager wifiManager = (WifiManager) SdkUtil.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Any failure gives 0, which cannot be told apart from a reported speed of 0.
            speed = wifiInfo.getLinkSpeed();
        } catch (Exception e) {
            speed = 0;
        }
        return speed;
    }

    @SuppressWarnings("ConstantConditions")
    public static int getRssi() {
        int rssi;
        try {
            WifiManager wifiManager = (WifiManager) SdkUtil.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Signal strength as WifiInfo reports it; any failure gives 0.
            rssi = wifiInfo.getRssi();
        } catch (Exception e) {
            rssi = 0;
        }
        return rssi;
    }

    /**
     * 是否漫游
     *
     * @return 1：漫游 0：没有漫游
     */
    @SuppressWarnings("ConstantConditions")
    public static int isRoaming() {
        try {
            ConnectivityManager cm = (ConnectivityManager) SdkUtil.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // 1 only when an active network exists, is connected and is roaming; every other case,
            // including exceptions, gives 0.
            return ni == null ? 0 : !ni.isConnected() ? 0 : ni.isRoaming() ? 1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 写入相邻基站信息
     *
     * @param s 网络json
     * @return json
     */
    @SuppressWarnings({"MissingPermission", "deprecation"})
    public static JSONStringer appendCellInfo(JSONStringer stringer) {
        // Appends one array value to stringer, so it must be positioned where a value is expected,
        // such as right after key(). No SIM or no neighbour list writes an empty array.
        try {
            TelephonyManager manager = (TelephonyManager) SdkUtil.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // DeviceInfo.hasSim decides whether neighbouring cells are read at all.
            if (!DeviceInfo.hasSim(manager)) {
                Logger.warn("没有sim卡");
                return stringer.array().endArray();
            }
            List<NeighboringCellInfo> neighboringCellInfos = manager.getNeighboringCellInfo();
            if (neighboringCellInfos == null) return stringer.array().endArray();
            stringer.array();
            for (NeighboringCellInfo neighboringCellInfo : neighboringCellInfos) {
                stringer.object();
                // Both fields are written as JSON strings, not numbers.
                stringer.key("cid").value("" + neighboringCellInfo.getCid());
                // Converts the ASU reading to dBm as 2 × ASU − 113, so ASU 20 becomes −73.
                stringer.key("bsss").value("" + (2 * neighboringCellInfo.getRssi() - 113));
                stringer.endObject();
            }
            stringer.endArray();
            return stringer;
        } catch (Exception e) {
            try {
                // Fallback writes an empty array; a JSONException from that, such as when the
                // stringer is not at a value position, is only printed, and the same stringer is
                // returned either way.
                stringer.array().endArray();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
        return stringer;
    }
}
