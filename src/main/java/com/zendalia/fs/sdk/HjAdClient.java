package com.zendalia.fs.sdk;

import app.ad.bidding.AdInitState;
import app.ad.bidding.AdInitTask;
import app.ad.bidding.AdSourceSelector;
import app.net.config.ApiConfig;
import app.net.config.AppContext;

import android.content.Context;

import com.zendalia.ssp.sdk.AdManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entry point of the fusion layer: starts the SSP SDK and fetches the per-slot source config.
 */
public class HjAdClient {
    private static final String INIT_URL = "http://fsapi.livehost.example/v1.0/init";

    /**
     * Slot id to its sources; filled by the init request's thread, read by the host's.
     */
    public static Map<String, AdSourceSelector> map = new ConcurrentHashMap<>();
    public static int sCategory;

    public static void init(Context context, String appId, int category) {
        AppContext.init(context, false);
        AdManager.init(context, appId);
        ApiConfig.appId = appId;
        sCategory = category;
        AdInitState.initStatus = 1;
        initConfig();
    }

    /**
     * Requests the config off the calling thread.
     */
    public static void initConfig() {
        new AdInitTask(INIT_URL + "?" + ApiConfig.buildSignedQuery()).execute();
    }
}
