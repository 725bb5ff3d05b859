/*
 * Builds the JSON body of an ad request as one object with the keys api_version, app, device,
 * adslot, network and gps. buildRequestJson creates one instance of each nested holder class,
 * whose constructor gathers its values from device, network and preference helpers at that moment,
 * then writes their fields through a single JSONStringer. Caller input from RequestParams reaches
 * only the app and adslot sections; everything else is read from the running device. A
 * JSONException is logged and reported, and whatever text was written is still returned.
 */
package com.zendalia.ssp.base.core.request.json;

import android.location.Location;
import android.text.TextUtils;

import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.core.error.ErrorInfo;
import com.zendalia.ssp.base.core.error.ErrorReporter;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.NetworkUtils;
import com.zendalia.ssp.base.util.SdkUtil;

import org.json.JSONException;
import org.json.JSONStringer;

public final class RequestJsonBuilder {
    /**
     * Each call collects fresh device, network and location values, so two requests built a moment
     * apart can differ.
     */
    public static String buildRequestJson(RequestParams params) {
        String apiVersion = "1.1.0";
        AppInfo appInfo = new AppInfo(params.appId, params.packageName);
        DeviceInfo deviceInfo = new DeviceInfo();
        AdSlotInfo adSlotInfo = new AdSlotInfo(params.adSlotId, params.adSlotSize);
        LocationInfo locationInfo = new LocationInfo();
        NetworkInfo networkInfo = new NetworkInfo();

        // JSONStringer needs strict nesting: every key must be followed by exactly one value or
        // nested object, and every object() must be matched by endObject() in order, otherwise it
        // throws JSONException.
        JSONStringer stringer = new JSONStringer();
        try {
            stringer.object().key("api_version").value(apiVersion);

            // Each section writes its key first and then opens a nested object, so the key and the
            // object become one member of the root object.
            stringer.key("app");
            stringer.object()
                    .key("app_id").value(appInfo.appId)
                    .key("channel_id").value(appInfo.channelId)
                    .key("app_version").value(appInfo.appVersion)
                    .key("package_name").value(appInfo.packageName)
                    .endObject();

            stringer.key("device");
            stringer.object()
                    .key("device_type").value(deviceInfo.deviceType)
                    .key("os_type").value(deviceInfo.osType)
                    .key("os_version").value(deviceInfo.osVersion)
                    .key("vendor").value(deviceInfo.vendor)
                    .key("model").value(deviceInfo.model)
                    .key("android_id").value(deviceInfo.androidId)
                    .key("imei_md5").value(deviceInfo.imeiMd5)
                    .key("imei").value(deviceInfo.imei)
                    .key("mac").value(deviceInfo.mac)
                    .key("w").value(deviceInfo.screenWidth)
                    .key("h").value(deviceInfo.screenHeight)
                    .key("dpi").value(deviceInfo.dpi)
                    .key("ua").value(SdkUtil.getAdInfoPrefs().getString(ConstantPool.UA_KEY, ""))
                    .key("por").value(deviceInfo.portrait)
                    .key("language").value(deviceInfo.language)
                    .key("rp").value(deviceInfo.resolution)
                    .key("isroot").value(deviceInfo.isRoot)
                    .key("btmac").value(deviceInfo.btMac)
                    .key("pdunid").value(deviceInfo.deviceUuid)
                    .key("cputy").value(deviceInfo.cpuType)
                    .key("cpusn").value(deviceInfo.cpuSerial)
                    .key("imsi").value(deviceInfo.imsi)
                    .endObject();

            stringer.key("adslot");
            stringer.object()
                    .key("adslot_id").value(adSlotInfo.adSlotId)
                    .key("adslot_w").value(adSlotInfo.adSlotWidth)
                    .key("adslot_h").value(adSlotInfo.adSlotHeight)
                    .endObject();

            // The "stbif" key is left open at the end of this chain; NetworkUtils.appendCellInfo
            // must then write exactly one value for it before endObject, or the stringer throws.
            stringer.key("network");
            stringer.object()
                    .key("ip").value(networkInfo.ip)
                    .key("connect_type").value(networkInfo.connectType)
                    .key("carrier").value(networkInfo.carrier)
                    .key("cellular_id").value(networkInfo.cellularId)
                    .key("lac").value(networkInfo.lac)
                    .key("mcc").value(networkInfo.mcc)
                    .key("bss_id").value(networkInfo.bssId)
                    .key("netwk_id").value(networkInfo.networkId)
                    .key("ssid").value(networkInfo.ssid)
                    .key("lksd").value(networkInfo.linkSpeed)
                    .key("rssi").value(networkInfo.rssi)
                    .key("roaming").value(networkInfo.roaming)
                    .key("mac").value(networkInfo.mac)
                    .key("stbif");
            // 写入"stbif"键对应的值
            NetworkUtils.appendCellInfo(stringer);
            stringer.endObject();

            // coordinates holds longitude at index 0 and latitude at index 1, matching how
            // LocationInfo fills it.
            stringer.key("gps");
            stringer.object()
                    .key("coordinate_type").value(locationInfo.coordinateType)
                    .key("lon").value(locationInfo.coordinates[0])
                    .key("lat").value(locationInfo.coordinates[1])
                    .key("timestamp").value(locationInfo.timestamp)
                    .key("location_accuracy").value(locationInfo.accuracy)
                    .endObject();

            // Closes the root object opened with api_version.
            stringer.endObject();

        } catch (JSONException e) {
            // On failure the partial text is logged and reported with code -1, then still returned
            // below, so callers may receive a JSON string that is not complete.
            e.printStackTrace();
            Logger.error("    requestJson  error !!! "+stringer.toString());
            ErrorReporter.getInstance().reportError(new ErrorInfo(), -1,"    requestJson  error !!! "+stringer.toString());
        }

        return stringer.toString();
    }

    /**
     * 应用信息
     */
    static final class AppInfo {
        private String appId;
        private String channelId;
        private String appVersion;
        private String packageName;

        /**
         * A null or empty appId falls back to the shared channel value, and a null or empty
         * packageName falls back to the running app's package name. The fully qualified names are
         * needed because this nested DeviceInfo class shadows the common one.
         */
        AppInfo(String appId, String packageName) {
            if (TextUtils.isEmpty(appId)) {
                this.appId = com.zendalia.ssp.base.core.common.DeviceInfo.channel;
            } else {
                this.appId = appId;
            }
            if (TextUtils.isEmpty(packageName)) {
                this.packageName = com.zendalia.ssp.base.core.common.DeviceInfo.getAppPackageName();
            } else {
                this.packageName = packageName;
            }
            // channelId and appVersion always come from the shared device data, never from the
            // caller.
            this.channelId = com.zendalia.ssp.base.core.common.DeviceInfo.channelId;
            this.appVersion = com.zendalia.ssp.base.core.common.DeviceInfo.getAppVersion();
        }
    }

    /**
     * 设备信息
     */
    static final class DeviceInfo {
        private int deviceType;
        private String osType;
        private String osVersion;
        private String vendor;
        private String model;
        private String androidId;
        private String imeiMd5;
        private String imei;
        private String mac;
        private int screenWidth;
        private int screenHeight;
        private double dpi;
        private int portrait;
        private String language;
        private String resolution;
        private String btMac;
        private int isRoot;
        private String deviceUuid;
        // CPU型号
        private String cpuType;
        // CPU序列
        private String cpuSerial;
        private String imsi;

        /**
         * Reads every field once at construction; nothing here caches values between requests.
         */
        DeviceInfo() {
            this.deviceType = com.zendalia.ssp.base.core.common.DeviceInfo.getDeviceType();
            this.osType = "android";
            this.osVersion = com.zendalia.ssp.base.core.common.DeviceInfo.getOsVersion();
            this.vendor = com.zendalia.ssp.base.core.common.DeviceInfo.getVendor();
            this.model = com.zendalia.ssp.base.core.common.DeviceInfo.getModel();
            this.androidId = com.zendalia.ssp.base.core.common.DeviceInfo.getOsId();
            this.imei = com.zendalia.ssp.base.core.common.DeviceInfo.getImei();
            this.imeiMd5 = com.zendalia.ssp.base.core.common.DeviceInfo.getImeiMd5();
            this.mac = com.zendalia.ssp.base.core.common.DeviceInfo.getMacAddress();
            // The returned array is read as width at index 0 and height at index 1.
            int[] screenSize = SdkUtil.getScreenSize(false);
            this.screenWidth = screenSize[0];
            this.screenHeight = screenSize[1];
            this.dpi = com.zendalia.ssp.base.core.common.DeviceInfo.getDensityDpi();
            // Inverted flag: 0 means portrait and 1 means any other orientation.
            this.portrait = SdkUtil.isPortrait() ? 0 : 1;
            this.language = com.zendalia.ssp.base.core.common.DeviceInfo.getLanguage();
            this.resolution = com.zendalia.ssp.base.core.common.DeviceInfo.getResolution();

            this.btMac = com.zendalia.ssp.base.core.common.DeviceInfo.getBluetoothMac();
            this.isRoot = com.zendalia.ssp.base.core.common.DeviceInfo.getRootFlag();
            this.deviceUuid = com.zendalia.ssp.base.core.common.DeviceInfo.getSerial();
            this.cpuType = com.zendalia.ssp.base.core.common.DeviceInfo.getCpuType();
            this.cpuSerial = com.zendalia.ssp.base.core.common.DeviceInfo.getCpuSerial();
            this.imsi = com.zendalia.ssp.base.core.common.DeviceInfo.getImsi();
        }
    }

    /**
     * 广告位信息
     */
    static final class AdSlotInfo {
        private String adSlotId;
        private int adSlotWidth;
        private int adSlotHeight;

        /**
         * A null or empty size array leaves width and height at 0; otherwise index 0 is taken as
         * width and index 1 as height.
         */
        AdSlotInfo(String adSlotId, int[] adSlotSize) {
            this.adSlotId = adSlotId;
            if (adSlotSize != null && adSlotSize.length != 0) {
                this.adSlotWidth = adSlotSize[0];
                this.adSlotHeight = adSlotSize[1];
            }
        }
    }

    final static class LocationInfo {
        private int coordinateType;
        private double[] coordinates;
        private long timestamp;
        private float accuracy;

        /**
         * coordinateType is always 1.
         */
        public LocationInfo() {
            this.coordinateType = 1;
            Location location = com.zendalia.ssp.base.util.DeviceInfo.getLocation();
            // Without a location fix the timestamp is the current time, the coordinates are -1, -1
            // and the accuracy is -1, so the gps section is still written in full.
            timestamp = (location == null) ? System.currentTimeMillis() : location.getTime();
            coordinates = (location == null) ? new double[]{-1d, -1d}
                    : new double[]{location.getLongitude(), location.getLatitude()};
            accuracy = location == null ? -1 : location.getAccuracy();
        }
    }

    static final class NetworkInfo {
        private String ip;
        private int connectType;
        private int carrier;
        private String cellularId;
        private String lac;
        private String mcc;
        private String bssId;
        private String networkId;
        private String ssid;
        private int linkSpeed;
        private int rssi;
        private int roaming;
        private String mac;

        private NetworkInfo() {
            this.ip = NetworkUtils.getLocalIpAddress();
            // Negative network types are clamped to 0, e.g. -1 is sent as 0.
            this.connectType = Math.max(0, NetworkUtils.getNetworkType());
            this.carrier = com.zendalia.ssp.base.util.DeviceInfo.getCarrierType();
            this.cellularId = com.zendalia.ssp.base.util.DeviceInfo.getCellularId();
            this.lac = com.zendalia.ssp.base.util.DeviceInfo.getLac();
            this.mcc = com.zendalia.ssp.base.util.DeviceInfo.getMcc();
            this.bssId = com.zendalia.ssp.base.util.DeviceInfo.getWifiBssid();
            this.networkId = NetworkUtils.getWifiNetworkId();
            this.ssid = NetworkUtils.getSSID();
            this.linkSpeed = NetworkUtils.getWifiLinkSpeed();
            this.rssi = NetworkUtils.getRssi();
            this.roaming = NetworkUtils.isRoaming();
            this.mac = NetworkUtils.getWifiMacAddress();
        }
    }
}
