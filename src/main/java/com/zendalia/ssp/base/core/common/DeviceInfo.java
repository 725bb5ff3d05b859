/*
 * Caches device and app attributes in static fields, filling each one lazily on first request from
 * Build, Android system services or the util-package class of the same name. The string getters
 * treat null or empty as not loaded, so an empty result is looked up again on each call. The class
 * also holds SDK-level settings: name, channel, version, timeout and network environment. init
 * records the channel, reloads the SDK version from the ad-info preferences, and stores the
 * device's user agent there once.
 */
package com.zendalia.ssp.base.core.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zendalia.ssp.base.util.CacheKeys;
import com.zendalia.ssp.base.util.CuidProvider;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.NetworkUtils;
import com.zendalia.ssp.base.util.SdkUtil;

/**
 * 设备信息
 * 
 */
public final class DeviceInfo {

	private static String osVersion;
	private static String appVersion;
	private static String packageName;
	private static String vendor;
	private static String model;
	/**
	 * -1 means "not yet computed" for rootFlag, density and densityDpi, while deviceType uses 0
	 * for this.
	 */
	private static int rootFlag = -1;
	private static String deviceName;
	private static String bluetoothMac;
	private static String imsi;
	private static String osLevel;
	private static String serial;
	private static String macAddress;
	private static String cpuType;
	private static String deviceId;
	private static String cuid;
	private static String clientId;
	private static String language;
	private static String resolution;
	private static String imei;
	private static String imeiMd5;
	private static String cpuSerial;
	private static String osId;
	private static float density = -1;
	private static double densityDpi = -1;
	private static int deviceType;

	/**
	 * Fully qualified because the util helper shares this class's simple name.
	 */
	public static String getAppVersion() {
		
		if (TextUtils.isEmpty(appVersion)) {
			appVersion = com.zendalia.ssp.base.util.DeviceInfo.getAppVersion();
		}

		return appVersion;
	}


	/**
	 * Needs SdkUtil to hold a context before the first call.
	 */
	public static String getAppPackageName() {
		if (TextUtils.isEmpty(packageName)) {
			packageName = SdkUtil.getContext().getPackageName();
		}

		return packageName;
	}

	/**
	 * Only the screen-size bits of screenLayout are compared. LARGE (3) and XLARGE (4) give 5,
	 * while UNDEFINED, SMALL and NORMAL give 4. For example, a phone reporting NORMAL (2) < 3 gets
	 * 4. A result is never 0, so it is computed once.
	 */
	public static int getDeviceType() {

		if (0 == deviceType) {
			deviceType = ((SdkUtil.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) ? 5
					: 4;
		}

		return deviceType;
	}

	public static String getOsVersion() {

		if (TextUtils.isEmpty(osVersion)) {

			osVersion = Build.VERSION.RELEASE;
		}

		return osVersion;
	}

	public static String getVendor() {

		if (TextUtils.isEmpty(vendor)) {

			vendor = Build.BRAND;
		}

		return vendor;
	}

	public static String getModel() {

		if (TextUtils.isEmpty(model)) {

			model = Build.MODEL;
		}

		return model;
	}

	public static String getOsId() {

		if (TextUtils.isEmpty(osId)) {

			osId = com.zendalia.ssp.base.util.DeviceInfo.getAndroidId();
		}

		return osId;
	}

	public static String getImei() {

		if (TextUtils.isEmpty(imei)) {

			imei = com.zendalia.ssp.base.util.DeviceInfo.getImei(3);
		}

		return imei;
	}

	/**
	 * Calls getImei(), so it also triggers the IMEI lookup, and passes that value through
	 * CacheKeys.encode.
	 */
	public static String getImeiMd5() {

		if (TextUtils.isEmpty(imeiMd5)) {

			imeiMd5 = CacheKeys.encode(getImei());
		}

		return imeiMd5;
	}

	public static String getImsi() {

		if (TextUtils.isEmpty(imsi)) {

			imsi = com.zendalia.ssp.base.util.DeviceInfo.getImsi();
		}

		return imsi;
	}

	public static String getMacAddress() {

		if (TextUtils.isEmpty(macAddress)) {

			macAddress = NetworkUtils.getMacAddress();
		}

		return macAddress;
	}

	/**
	 * Underscores inside the manufacturer and model become hyphens, so the single "_" marks where
	 * one ends and the other starts. For example, "Acme_Co" and "X_1" give "Acme-Co_X-1".
	 */
	public static String getDeviceName() {

		if (TextUtils.isEmpty(deviceName)) {

			deviceName = Build.MANUFACTURER.replace("_", "-") + "_"
					+ Build.MODEL.replace("_", "-");

		}

		return deviceName;
	}

	public static String getCuid() {

		if (TextUtils.isEmpty(cuid)) {

			cuid = CuidProvider.getCuid();
		}

		return cuid;
	}

	public static String getClientId() {

		if (TextUtils.isEmpty(clientId)) {

			clientId = com.zendalia.ssp.base.util.DeviceInfo.getChannelId();
		}

		return clientId;
	}

	public static String getDeviceId() {

		if (TextUtils.isEmpty(deviceId)) {

			deviceId = com.zendalia.ssp.base.util.DeviceInfo.getEncryptedMacAddress();
		}

		return deviceId;
	}

	public static String getOsLevel() {

		if (TextUtils.isEmpty(osLevel)) {

			// The API level as decimal text, e.g. SDK_INT 30 gives "30".
			osLevel = String.valueOf(Build.VERSION.SDK_INT);
		}

		return osLevel;
	}

	/**
	 * Reads the default display's metrics through the window service, which needs SdkUtil's
	 * context. Real densities are positive, so the -1 sentinel means the lookup runs once.
	 */
	public static float getDensity() {

		if (density == -1) {

			WindowManager wm = (WindowManager) SdkUtil.getContext()
					.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics outMetrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(outMetrics);
			density = outMetrics.density;
		}

		return density;
	}

	/**
	 * The integer dpi is stored as a double, e.g. 480 becomes 480.0, and -1 marks it as not yet
	 * read.
	 */
	public static double getDensityDpi() {

		if (densityDpi == -1) {

			WindowManager wm = (WindowManager) SdkUtil.getContext()
					.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics outMetrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(outMetrics);
			densityDpi = outMetrics.densityDpi;
		}

		return densityDpi;
	}

	public static String getLanguage() {

		if (TextUtils.isEmpty(language)) {

			language = com.zendalia.ssp.base.util.DeviceInfo.getLanguage();
		}

		return language;
	}

	public static String getResolution() {

		if (TextUtils.isEmpty(resolution)) {

			resolution = com.zendalia.ssp.base.util.DeviceInfo.getResolution();
		}

		return resolution;
	}

	public static int getRootFlag() {

		if (rootFlag == -1) {

			// 1 when com.zendalia.ssp.base.util.DeviceInfo.isRooted is true, otherwise 0. Computed once per process.
			rootFlag = com.zendalia.ssp.base.util.DeviceInfo.isRooted() ? 1 : 0;
		}

		return rootFlag;
	}

	public static String getBluetoothMac() {

		if (TextUtils.isEmpty(bluetoothMac)) {

			bluetoothMac = com.zendalia.ssp.base.util.DeviceInfo.getBluetoothMac();
		}

		return bluetoothMac;
	}

	public static String getSerial() {

		if (TextUtils.isEmpty(serial)) {

			serial = com.zendalia.ssp.base.util.DeviceInfo.getSerial();
		}

		return serial;
	}

	public static String getCpuType() {

		if (TextUtils.isEmpty(cpuType)) {

			cpuType = com.zendalia.ssp.base.util.DeviceInfo.getCpuType();
		}

		return cpuType;
	}

	public static String getCpuSerial() {

		if (TextUtils.isEmpty(cpuSerial)) {

			cpuSerial = com.zendalia.ssp.base.util.DeviceInfo.getCpuSerial();
		}

		return cpuSerial;
	}

	/*
	 * 
	 * 
	 * 非设备属性参数
	 * 
	 * 
	 */

	public static String sdkName = ConstantPool.SSP_SDK;

	/**
	 * getCommonParams appends this as channel_id without URL-encoding it.
	 */
	public static String channelId = "1";

	public static String channel = "";

	/**
	 * Used until init replaces it with the "sdk_version" preference, which falls back to the same
	 * default. setSdkVersion also overwrites it.
	 */
	public static String sdkVersion = "1.15.0";

	public static long timeout = 60 * 1000;

	/**
	 * Stays ONLINE unless setNetEnvironment is called.
	 */
	private static NetEnvironment netEnvironment = NetEnvironment.ONLINE;

	public static NetEnvironment getNetEnvironment() {
		return netEnvironment;
	}

	public static void setNetEnvironment(NetEnvironment netEnvironment) {
		DeviceInfo.netEnvironment = netEnvironment;
	}

	/**
	 * The channel and SDK version are set before the user-agent check, so they are refreshed on
	 * every call, even when the early return below is taken.
	 */
	public static void init(String channel) {

		DeviceInfo.channel = channel;
		sdkVersion = SdkUtil.getAdInfoPrefs().getString("sdk_version",
				"1.15.0");

		SharedPreferences prefs = SdkUtil.getAdInfoPrefs();

		try {
			String userAgent = prefs.getString(ConstantPool.UA_KEY, null);

			// Once a user agent has been stored, later calls skip the WebView lookup entirely.
			if (userAgent != null) {
				return;
			}

			// API 17 and above can read the default user agent without building a WebView. Older
			// releases construct one and read its settings.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

				userAgent = WebSettings.getDefaultUserAgent(SdkUtil
						.getContext());
			} else {
				try {

					// If building the WebView throws, the stack trace is printed and userAgent
					// stays null, so control falls through to the http.agent fallback below.
					WebView webView = new WebView(SdkUtil.getContext());
					userAgent = webView.getSettings().getUserAgentString();
				} catch (Exception e) {
					try {

						e.printStackTrace();
					} catch (Exception ee) {

						Logger.warn("UserAgent 获取失败");
						ee.printStackTrace();
						return;
					}
				}

				// The system property fallback applies only on the pre-17 branch.
				if (TextUtils.isEmpty(userAgent)) {

					userAgent = System.getProperty("http.agent");
				}
			}

			// commit writes synchronously. The next init finds this key and returns early.
			prefs.edit().putString(ConstantPool.UA_KEY, userAgent).commit();
		} catch (Exception e) {
			Logger.warn("UserAgent 获取失败");
			e.printStackTrace();
		}
	}

	/**
	 * Changes only the in-memory value; a later init replaces it with the stored preference.
	 */
	public static void setSdkVersion(String sdkVersion) {

		DeviceInfo.sdkVersion = sdkVersion;
	}
}
