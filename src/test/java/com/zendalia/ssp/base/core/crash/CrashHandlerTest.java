/*
 * Checks CrashHandler once a host's uncaught-exception handler is already in place. Each crash is
 * produced on a fresh thread that is joined, so every handler has run before the assertions. The
 * tests expect the host handler to see every crash exactly once, SDK crashes to be stored and
 * later uploaded, and the store to be emptied after upload. After each test the default handler is
 * reset and the stored crashes are cleared, so neither carries into the next test.
 */
package com.zendalia.ssp.base.core.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adserver.StandIn;

import com.zendalia.ssp.base.core.ad.request2.AdRequester;
import com.zendalia.ssp.base.core.error.ErrorInfo;
import com.zendalia.ssp.base.util.SdkUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @After
    public void unregister() {
        Thread.setDefaultUncaughtExceptionHandler(null);
        CrashHandler.getInstance().clearCrashes();
    }

    @Test
    public void everyCrashReachesTheHostsHandlerOnceAfterASecondRegister() throws Exception {
        StandIn.start();
        List<Throwable> host = new CopyOnWriteArrayList<>();
        // The host handler is installed before register, so it is the one in place when
        // CrashHandler registers.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> host.add(ex));
        CrashHandler.getInstance().register();
        // A second register must not chain the handler twice. With three crashes the host list is
        // expected to hold exactly three entries.
        CrashHandler.getInstance().register();
        // A null RequestParams makes requestAd throw inside SDK code, as the other test's check
        // for AdLoader.start shows.
        Runnable sdkCrash = () -> AdRequester.requestAd(null, new ErrorInfo(), null);
        Runnable hostCrash = List.of()::clear; // throws with no frame in the SDK's package
        for (Runnable crash : List.of(sdkCrash, sdkCrash, hostCrash)) {
            Thread thread = new Thread(crash);
            thread.start();
            thread.join();
        }
        assertEquals(3, host.size());
        // The two identical SDK crashes are expected to be stored as one entry, and the host-only
        // crash not at all.
        assertEquals(1, CrashHandler.getInstance().loadCrashes().size());
    }

    @Test
    public void crashInSdkCodeIsStoredThenUploadedAndCleared() throws Exception {
        StandIn.start();
        CrashHandler.getInstance().register();
        // a null request makes the SDK's own ad loader throw on this thread
        Thread thread = new Thread(() -> AdRequester.requestAd(null, new ErrorInfo(), null));
        thread.start();
        thread.join();
        assertEquals(1, CrashHandler.getInstance().loadCrashes().size());
        // The stored value is text that contains the SDK frame, which later identifies the crash
        // in the upload body.
        assertTrue(CrashHandler.getInstance().loadCrashes().values().iterator().next().contains("AdLoader.start"));

        // the upload switch the ad server sends ("brkdwn"): network classes up to 4, which
        // includes the default mobile network here
        SdkUtil.getAdInfoPrefs().edit().putInt("is_report_crash_log_switch", 4).commit();
        CrashHandler.getInstance().reportCrashes();
        // The upload finishes off this thread, so the test waits until it has emptied the store.
        StandIn.await(() -> CrashHandler.getInstance().loadCrashes().isEmpty());
        assertEquals(1, StandIn.count("POST http://errorlog.livehost.example/RBI/crash?from=SSP_SDK"));
        // Exactly one upload body carried the crash text, so the stored crash was sent once.
        assertEquals(1, StandIn.count("AdLoader.start"));
    }
}
