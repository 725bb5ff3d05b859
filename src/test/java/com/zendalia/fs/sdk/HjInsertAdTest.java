/*
 * Drives HjInsertAd and HjUnifiedInsertAd through load, show, click and close in a Robolectric
 * activity after the client is initialized for "fs-app". The slot picks the case: "insert-1" is
 * served by Wk, "gdt-only" by Gdt, "insert-fail" fails, and "insert-unknown" has no config. Events
 * records callbacks as strings. After a close or click, a second load of the same slot must report
 * the -1 error in COOL_DOWN instead of loading.
 */
package com.zendalia.fs.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import adserver.StandIn;

import app.ad.bidding.AdInitState;

import com.zendalia.fs.sdk.listener.HjAdListener;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HjInsertAdTest {
    /**
     * Errors are recorded as code then reason; this is the -1 error a slot gives while its
     * cool-down runs.
     */
    private static final String COOL_DOWN = "error -1 暂无广告,请稍后重试";
    private Activity activity;
    private final Events events = new Events();

    /** An HjAdListener that notes each callback as a word. */
    static final class Events extends CopyOnWriteArrayList<String> implements HjAdListener {
        public void onDisplayAd() {
            add("display");
        }

        public void onClickAd() {
            add("click");
        }

        public void onCloseAd() {
            add("close");
        }

        public void onAdReady() {
            add("ready");
        }

        public void onAdError(String reason, int errorCode) {
            add("error " + errorCode + " " + reason);
        }
    }

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        HjAdClientTest.init("fs-app");
    }

    /**
     * Returns once any callback has arrived, whether ready or an error.
     */
    private HjInsertAd load(String slot) throws Exception {
        HjInsertAd ad = new HjInsertAd(activity, slot);
        ad.setAdListener(events);
        ad.loadAd();
        StandIn.await(() -> !events.isEmpty());
        return ad;
    }

    /**
     * Advances the main looper by one second so posted and delayed UI work runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aWkSlotShowsTheSdkInterstitialAndItsCloseStartsTheCoolDown() throws Exception {
        HjInsertAd ad = new HjInsertAd(activity, "insert-1");
        ad.show();
        // show before any load opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        ad.setAdListener(events);
        ad.loadAd();
        StandIn.await(() -> events.contains("ready"));
        ad.show();
        idle();
        // Waits until the server has counted one insert impression before the dialog is dismissed.
        StandIn.await(() -> StandIn.count("imp/insert") == 1);
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        // Dismissing the SDK dialog reports close, which starts the cool-down that the next load
        // runs into.
        assertEquals(List.of("ready", "display", "close"), events);

        events.clear();
        load("insert-1");
        assertEquals(List.of(COOL_DOWN), events);
    }

    @Test
    public void aGdtSlotShowsTheGdtInterstitialAndItsClickStartsTheCoolDown() throws Exception {
        HjInsertAd ad = load("gdt-only");
        ad.show();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The Gdt interstitial sits in the AlertDialog's custom area, and its first child is
        // clicked as the ad.
        View placeholder = ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        placeholder.performClick();
        // No close is reported here; the click alone is enough for the next load to hit the
        // cool-down.
        assertEquals(List.of("ready", "display", "click"), events);
        ad.destroy();
        idle();

        events.clear();
        load("gdt-only");
        assertEquals(List.of(COOL_DOWN), events);
    }

    @Test
    public void whenTheFirstSourceFailsTheOtherIsTriedOnce() throws Exception {
        load("insert-fail");
        idle();
        // Even though the other source is tried after the first fails, the caller hears a single
        // callback and the server sees one request for the slot.
        assertEquals(1, events.size());
        assertEquals(1, StandIn.count("slot=insert-fail"));
    }

    @Test
    public void aSlotWithoutConfigIsAskedOfWkAndNothingLoadsBeforeInit() throws Exception {
        load("insert-unknown");
        // A slot missing from the config is still requested from the server once, and its empty
        // result comes back as error 6.
        assertEquals(List.of("error 6 无广告"), events);
        assertEquals(1, StandIn.count("slot=insert-unknown"));

        events.clear();
        // With initStatus back at 0, load reports a -1 error instead of loading.
        AdInitState.initStatus = 0;
        load("insert-1");
        assertEquals(List.of("error -1 检查配置联系客服人员"), events);
    }

    @Test
    public void theUnifiedInterstitialShowsTheGdtOne() throws Exception {
        HjUnifiedInsertAd ad = new HjUnifiedInsertAd(activity, "gdt-only");
        ad.setAdListener(events);
        ad.loadAd();
        StandIn.await(() -> events.contains("ready"));
        ad.show();
        idle();
        // Dismissing the unified Gdt dialog reports close with no click before it.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertEquals(List.of("ready", "display", "close"), events);
    }
}
