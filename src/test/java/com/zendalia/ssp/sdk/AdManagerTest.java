/*
 * Exercises AdManager's static entry points: the crash test switch, init and what it starts, and
 * the permission request. setUp starts the StandIn server and a fresh activity. tearDown puts the
 * net environment back to ONLINE and drops the default uncaught-exception handler, because both
 * are process-wide and would carry into later tests. The init test first stores a crash and an
 * error, then checks that init uploads both. It also checks that init registers the crash handler
 * and the download receiver, and that onDestroy unregisters the receiver.
 */
package com.zendalia.ssp.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.view.Gravity;
import android.view.ViewGroup;

import adserver.StandIn;
import adserver.StandInAdServer;

import com.zendalia.ssp.base.SdkConfig;
import com.zendalia.ssp.base.core.common.DeviceInfo;
import com.zendalia.ssp.base.core.common.NetEnvironment;
import com.zendalia.ssp.base.core.crash.CrashHandler;
import com.zendalia.ssp.base.core.download.receiver.DownloadReceiver;
import com.zendalia.ssp.base.core.error.ErrorInfo;
import com.zendalia.ssp.base.core.error.ErrorReporter;
import com.zendalia.ssp.base.util.SdkUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private StandInAdServer server;
    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // forgets a registration kept from an earlier test's application
        DownloadReceiver.unregisterReceiver(app);
    }

    @After
    public void tearDown() {
        AdManager.setNetEnvironment(NetEnvironment.ONLINE);
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private boolean receiverRegistered() {
        // Looks through the receivers Robolectric records for the application and matches any
        // DownloadReceiver instance.
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof DownloadReceiver);
    }

    @Test
    public void crashTestThrowsOutsideOnlineOnly() {
        // Under ONLINE the call returns normally. After switching to DEV, the ad URL points at the
        // dev host and the same call throws.
        AdManager.crashTest();
        AdManager.setNetEnvironment(NetEnvironment.DEV);
        assertTrue(SdkConfig.getAdUrl().startsWith("http://dev.sspapi.testhost.example/"));
        assertThrows(RuntimeException.class, AdManager::crashTest);
    }

    @Test
    public void initStartsItsPartsAndUploadsWhatWasStored() throws Exception {
        DeviceInfo.channel = "";
        assertFalse(AdManager.isAdInit());
        // Before init, showBanner adds no view to the content, and init rejects a null context and
        // an empty app id.
        AdManager.showBanner(activity, "banner-1", Gravity.BOTTOM);
        int children = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount();
        assertEquals(0, children);
        assertFalse(AdManager.init(null, "test-app"));
        assertFalse(AdManager.init(activity, ""));

        // a crash (crashTest's, uncaught on a thread) and an error that an earlier run stored
        AdManager.setNetEnvironment(NetEnvironment.DEV);
        CrashHandler.getInstance().register();
        // crashTest runs on its own thread so its exception goes uncaught to the registered
        // CrashHandler, which leaves one exception_cache row. join ensures the crash has been
        // handled before the rows are counted.
        Thread thread = new Thread(AdManager::crashTest);
        thread.start();
        thread.join();
        assertEquals(1, StandIn.rows("exception_cache"));
        // The environment and handler go back to their defaults. With the proxy on a dead port,
        // the reported error cannot be sent and stays in error_cache.
        AdManager.setNetEnvironment(NetEnvironment.ONLINE);
        Thread.setDefaultUncaughtExceptionHandler(null);
        StandIn.proxyTo(StandIn.deadPort());
        ErrorReporter.getInstance().reportError(new ErrorInfo(), -12, "cached before init");
        StandIn.await(() -> StandIn.rows("error_cache", "error_msg LIKE ?", "%cached before init%") == 1);
        StandIn.proxyTo(server.port());
        // Set before init; the test then expects both the stored crash text and the cached error
        // text to be uploaded.
        SdkUtil.getAdInfoPrefs().edit().putInt("is_report_crash_log_switch", 4).commit();

        assertTrue(AdManager.init(activity, "test-app", true));
        assertTrue(AdManager.isAdInit());
        // init is expected to call the update check and the mapping endpoint once each.
        StandIn.await(() -> StandIn.count("sspsdk/checkupdate") == 1 && StandIn.count("v1.0/mapping") == 1);
        StandIn.await(() -> StandIn.count("crash test") == 1 && StandIn.count("cached before init") == 1);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // The receiver may be registered after init returns, so the test polls for it instead of
        // asserting at once.
        StandIn.await(this::receiverRegistered);

        AdManager.onDestroy();
        assertFalse(receiverRegistered());
    }

    @Test
    public void requestPermissionAsksForWhatIsNotGranted() {
        // With only READ_PHONE_STATE granted, the request lists the two remaining permissions in
        // this order.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AdManager.requestPermission(activity);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
