/*
 * Holds static app identity and builds the signed query string sent with server requests.
 * buildSignedQuery() appends the parameters in a fixed order, filling device identifiers on first
 * use and caching them in static fields. It then signs the query plus a token equal to appId and
 * appends the signature. The signature covers the exact parameter order and encoding, so changing
 * either one changes the signature.
 */
package app.net.config;

import app.util.DeviceInfo;
import app.util.Logger;
import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.util.CacheKeys;
import app.util.UniqueId;

import com.zendalia.ssp.base.util.SdkUtil;

import android.os.Build;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ApiConfig {

    private static ServerEnv environment = ServerEnv.ONLINE;

    public static String appId = "";

    private static String clientId;
    private static String cuid;
    private static String deviceModel;
    private static String deviceId;
    private static String osVersion;

    public static ServerEnv getEnvironment() {
        return environment;
    }

    /**
     * Falls back to the unencoded string if UTF-8 is reported as unsupported.
     */
    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return s;
        }
    }

    public static String buildSignedQuery() {
        long timestamp = System.currentTimeMillis();

        StringBuilder sb = new StringBuilder();
        sb.append("app_id=");
        sb.append(appId);
        sb.append("&client_id=");
        // Each cached value is recomputed only while it is null or empty, so a lookup that returns
        // empty is retried on the next call.
        if(TextUtils.isEmpty(clientId)){
            clientId = DeviceInfo.getEncryptedImei();
        }
        sb.append(urlEncode(clientId));
        sb.append("&cuid=");
        if(TextUtils.isEmpty(cuid)){
            cuid = UniqueId.getCuid();
        }
        // cuid and os_version are appended without URL encoding, while the other values are
        // encoded.
        sb.append(cuid);
        sb.append("&device=");
        if(TextUtils.isEmpty(deviceModel)){
            // Underscores inside the manufacturer and model become hyphens so that a single
            // underscore separates the two; for example, Foo_Co and X_1 give Foo-Co_X-1.
            deviceModel = Build.MANUFACTURER.replace("_", "-") + "_" + Build.MODEL.replace("_", "-");
        }
        sb.append(urlEncode(deviceModel));
        sb.append("&device_id=");
        if(TextUtils.isEmpty(deviceId)){
            deviceId = DeviceInfo.getEncryptedMacAddress();
        }
        sb.append(urlEncode(deviceId));
        sb.append("&os_version=");
        if(TextUtils.isEmpty(osVersion)){
            osVersion = Build.VERSION.RELEASE;
        }
        sb.append(osVersion);
        sb.append("&svr=");
        sb.append("1.2.7.0");
        sb.append("&timestamp=");
        // The timestamp was captured once at the start, so the query and the signed data carry the
        // same value.
        sb.append(timestamp);
        String ua = SdkUtil.getAdInfoPrefs().getString(ConstantPool.UA_KEY, "");
        sb.append("&ua=");
        sb.append(urlEncode(ua));
        // the token is only part of the signed data, not of the query
        String rawData = sb.toString() + "&token=" + appId;
        Logger.error("rawData: "+rawData);

        String signature = CacheKeys.sign(rawData.getBytes(), false);
        sb.append("&signature=");
        sb.append(signature);

        return sb.toString();
    }

    public enum ServerEnv {
        LIANTIAO, DEBUG, SHAHE, ONLINE
    }
}
