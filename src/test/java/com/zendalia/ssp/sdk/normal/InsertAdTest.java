/*
 * Covers interstitial ads, shown through AdManager.showInsertAdView or built as InsertAd, and
 * reuses BannerAdTest's Events listener and close-mark tap. The ad loads from the StandIn server
 * and shows in a dialog. The impression is counted only after the dialog lays the ad out, which
 * waitForImpression drives. The tests check that showing before a load or after clearAd fails with
 * error -5, and that a loaded ad shows once. They also check which close type each way of closing
 * reports.
 */
package com.zendalia.ssp.sdk.normal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import adserver.StandIn;

import com.zendalia.ssp.sdk.AdManager;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InsertAdTest {
    private Activity activity;
    private final BannerAdTest.Events events = new BannerAdTest.Events();

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The impression goes out once the dialog has laid the ad out on screen. */
    private static void waitForImpression() throws Exception {
        // One second on the main looper lets the dialog lay out and post the impression; the await
        // then waits for exactly one to reach the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StandIn.await(() -> StandIn.count("imp/insert") == 1);
    }

    @Test
    public void showInsertAdViewShowsTheDialogAndReportsOneCloseOnDismiss() throws Exception {
        AdManager.showInsertAdView(activity, "insert-1", events);
        StandIn.await(() -> events.contains("display"));
        waitForImpression();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Dismissing the dialog directly reports close type 2.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ready", "display", "close 2"), events);
    }

    @Test
    public void aLoadedInsertAdShowsOnceAndItsCloseMarkClosesItOnce() throws Exception {
        InsertAd ad = new InsertAd(activity, "insert-1");
        ad.setHjAdListener(events);
        ad.showAd();
        // showAd before any load only reports error -5 and shows nothing.
        assertEquals(List.of("error -5"), events);

        ad.loadAd();
        StandIn.await(ad::isAdReady);
        // Loading alone sends no impression; the impression comes only after showAd.
        assertEquals(0, StandIn.count("imp/insert"));
        ad.showAd();
        // Showing uses up the loaded ad, so isAdReady turns false at once.
        assertFalse(ad.isAdReady());
        waitForImpression();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The ad's view is the first child of the dialog's content. Tapping its mark closes the
        // dialog and reports close type 1.
        BannerAdTest.tapCloseMark(((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0));
        assertFalse(dialog.isShowing());
        assertEquals(List.of("error -5", "ready", "display", "close 1"), events);
    }

    @Test
    public void clearAdDropsALoadedAdUntilTheNextLoad() throws Exception {
        InsertAd ad = new InsertAd(activity, "insert-1");
        ad.setHjAdListener(events);
        ad.loadAd();
        StandIn.await(ad::isAdReady);
        // clearAd drops the loaded ad, so the next showAd fails like an unloaded one. A fresh load
        // makes the ad showable again.
        ad.clearAd();
        assertFalse(ad.isAdReady());
        ad.showAd();
        assertEquals(List.of("ready", "error -5"), events);

        ad.loadAd();
        StandIn.await(ad::isAdReady);
        ad.showAd();
        waitForImpression();
    }
}
