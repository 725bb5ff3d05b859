/*
 * Tests HjAdClient startup: init fetches the app's config, fills HjAdClient.map with per-slot
 * source configs and moves AdInitState.initStatus past 1. The static init helper is also used by
 * the other SDK tests so that each starts from an empty map and a reset status. The tests cover a
 * good reply, a closed app and an unreachable server.
 */
package com.zendalia.fs.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import adserver.StandIn;

import app.ad.bidding.AdInitState;
import app.net.config.AppContext;
import app.util.FileUtils;

import com.zendalia.ssp.base.util.SdkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HjAdClientTest {
    private Application app;

    /** Starts the fusion layer for appId and waits for its config request to end. */
    public static void init(String appId) throws Exception {
        // Clearing map and setting initStatus to 0 first keeps an earlier test's result from
        // satisfying the wait below.
        HjAdClient.map.clear();
        AdInitState.initStatus = 0;
        AdInitState.defaultStatus = 1;
        HjAdClient.init(RuntimeEnvironment.getApplication(), appId, 0);
        // Any status above 1 ends the wait; the tests below see 2 after a reply and 3 when the
        // request fails.
        StandIn.await(() -> AdInitState.initStatus > 1);
    }

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        // a user agent with spaces, as WebView gives it
        SdkUtil.getAdInfoPrefs().edit().putString("UA_KEY_web", "Mozilla/5.0 (Linux; Android 15)").commit();
    }

    @Test
    public void initFetchesTheSignedConfigAndStoresIt() throws Exception {
        init("fs-app");
        assertEquals(2, AdInitState.initStatus);
        // Exactly one init request was made, matched by its URL prefix.
        assertEquals(1, StandIn.count("GET http://fsapi.livehost.example/v1.0/init?app_id=fs-app&"));
        assertEquals(100, HjAdClient.map.get("gdt-only").mGdtBean.percent);
        assertEquals(0, HjAdClient.map.get("gdt-only").mWkBean.percent);
        // The raw reply is kept in prefs under "result", which a later read can fall back to.
        assertTrue(AppContext.getPrefs().getString("result", "").contains("insert-gdt"));

        // with the config not current, the stored one is read again
        HjAdClient.map.clear();
        AdInitState.initStatus = 3;
        // With the map emptied and status 3, getAdInfo still returns the insert-1 config, read
        // again from the stored reply.
        assertNotNull(FileUtils.getAdInfo("insert-1"));
    }

    @Test
    public void aClosedAppGetsNoConfigAndAFailureIsCounted() throws Exception {
        init("fs-closed");
        assertEquals(2, AdInitState.initStatus);
        assertTrue(HjAdClient.map.isEmpty());

        // Points requests at a port with nothing listening, so the next init fails.
        StandIn.proxyTo(StandIn.deadPort());
        init("fs-app");
        assertEquals(3, AdInitState.initStatus);
        // The failed init is counted once in failTimes, and no slot configs are loaded.
        assertEquals(1, AppContext.getPrefs().getInt("failTimes", 0));
        assertTrue(HjAdClient.map.isEmpty());
    }
}
