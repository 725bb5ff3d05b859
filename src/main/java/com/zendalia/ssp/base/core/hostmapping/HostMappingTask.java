/*
 * Gets the host mapping, reusing the stored copy while its refresh interval has not elapsed and
 * otherwise running HostMappingRequest. On success it stores three things in the ad-info
 * preferences: the "mapping" JSON, the interval in milliseconds and the request time. It then
 * loads the mapping into HostMappingCache. Errors are only logged.
 */
package com.zendalia.ssp.base.core.hostmapping;

import android.content.SharedPreferences;

import com.zendalia.ssp.base.core.ad.task.AdTask;
import com.zendalia.ssp.base.core.HttpRequest;
import com.zendalia.ssp.base.core.HttpResponse;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host Mapping文件获取
 *
 */
final class HostMappingTask extends AdTask {

    @Override
    protected final HttpRequest prepareTask() {
        return new HostMappingRequest();
    }

    @Override
    public final void handle(HttpResponse response) throws Exception {
        
        try {

            // Both "mapping" and "interval" are read before anything is written. If either is
            // missing or malformed, the JSONException below is caught and nothing is stored or
            // parsed.
            JSONObject mappingObj = new JSONObject(response.getString());

            String host = mappingObj.getJSONObject("mapping").toString();

            // Scaled by 1000 to match the System.currentTimeMillis clock used for
            // host_last_request. For example, 3600 becomes 3600000.
            long interval = mappingObj.getLong("interval") * 1000;

            prefs.edit().putString("host_key", host)
                    .putLong("host_interval", interval)
                    .putLong("host_last_request", System.currentTimeMillis())
                    .commit();

            // Parsed only after the commit, so the cached copy and the in-memory map come from the
            // same JSON.
            HostMappingCache.getInstance().parseMapping(host);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onError(String errMsg, int errCode) {

        Logger.error("----- onErrorReceived -----");
        Logger.error("----- eroCode : " + errCode);
        Logger.error("----- eroMsg : " + errMsg);
    }

    @Override
    public final void finish() {

        Logger.error("----- onNetworkError -----");
    }

    @Override
    public final void start() {

        // Without a stored interval, the default is 24*60*60*1000 = 86400000. If the cached string
        // is absent, parseMapping receives null and returns without change.
        if (!SdkUtil.isIntervalElapsed("host_last_request",
                prefs.getLong("host_interval", 24 * 60 * 60 * 1000))) {
            
            HostMappingCache.getInstance().parseMapping(
                    this.prefs.getString("host_key", null));
        } else {
            
            // Runs the AdTask flow, which builds the request through prepareTask and reports
            // through handle or onError.
            super.start();
        }
    }

    /**
     * Initialized when the task is constructed, before start or handle can use it.
     */
    private SharedPreferences prefs = SdkUtil.getAdInfoPrefs();
}
