/*
 * Runs the self-update flow against the StandIn server. DexUpdateHandler checks for an update and
 * records its URL and digest in the ad-info preferences. DexUpdater then downloads the file and
 * installs it as ssp_dex in the app's dex directory only when the digest matches. The preferences
 * are the state the two steps share, so the test edits them between runs to steer the second step.
 */
package com.zendalia.ssp.base.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import adserver.StandIn;

import com.zendalia.ssp.base.core.AdClickHandler;
import com.zendalia.ssp.base.dex.update.DexUpdater;
import com.zendalia.ssp.base.dexupdate.DexUpdateHandler;
import com.zendalia.ssp.base.util.SdkUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {

    @Test
    public void updateIsCheckedDownloadedVerifiedAndInstalled() throws Exception {
        StandIn.start();
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = SdkUtil.getAdInfoPrefs();
        new DexUpdateHandler().start();
        // Waits for the check to flag an update before reading the URL and digest it saved.
        StandIn.await(() -> prefs.getBoolean("dex_need_update", false));
        assertEquals("http://cdn.testhost.example/sdk/ssp_core.dex", prefs.getString("dex_url", ""));
        String md5 = prefs.getString("dex_md5", "");
        File installed = new File(app.getDir("dex", Context.MODE_PRIVATE), "ssp_dex");

        // With the recorded digest replaced, the next run is expected to fetch the file once more
        // but leave nothing installed.
        prefs.edit().putString("dex_md5", "00000000000000000000000000000000").commit();
        long sent = StandIn.count("ssp_core.dex");
        new DexUpdater(app).start();
        StandIn.await(() -> StandIn.count("ssp_core.dex") == sent + 1);
        // The download count rises before any install could happen, so the short sleep gives the
        // updater time to finish before the test checks that no file exists.
        Thread.sleep(500);
        assertFalse(installed.exists());

        // Putting the saved digest back lets the same download be installed, which also clears the
        // update flag and records the SDK version.
        prefs.edit().putString("dex_md5", md5).commit();
        new DexUpdater(app).start();
        StandIn.await(() -> installed.exists() && !prefs.getBoolean("dex_need_update", true));
        assertEquals("1.16.0", prefs.getString("sdk_version", ""));
        // The installed file is then loaded, and the core object it creates must be an
        // AdClickHandler.
        assertTrue(DexManager.getInstance(app).createCore(app) instanceof AdClickHandler);
    }
}
