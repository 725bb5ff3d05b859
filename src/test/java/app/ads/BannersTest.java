/*
 * Exercises the banner wrappers end to end inside a Robolectric activity. setUp starts StandIn and
 * initializes the client for "fs-app", which fills HjAdClient.map with per-slot configs. Each test
 * builds a banner from a config, attaches its view and drives a close or a click. It then checks
 * the callback order recorded by Events and the close cool-down timestamp stored in AppContext
 * under a prefix followed by the slot id.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import adserver.StandIn;

import app.ad.bidding.AdSourceSelector;
import app.ads.gdt.ad.GdtBannerAd;
import app.ads.gdt.ad.GdtUnifiedBannerAd;
import app.ads.listener.BannerListener;
import app.ads.wrapper.BannerAdWrapper;
import app.net.config.AppContext;

import com.zendalia.fs.sdk.HjAdClient;
import com.zendalia.fs.sdk.HjAdClientTest;
import com.zendalia.ssp.sdk.normal.BannerAdTest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannersTest {
    private Activity activity;
    private ViewGroup content;
    /**
     * Shared by both halves of a test, so it is cleared before the second banner is built.
     */
    private final Events events = new Events();

    /** A BannerListener that notes each callback as a word. */
    static final class Events extends CopyOnWriteArrayList<String> implements BannerListener {
        public void onDisplayAd() {
            add("display");
        }

        public void onClickAd() {
            add("click");
        }

        public void onCloseAd(int closeType) {
            add("close " + closeType);
        }

        public void onAdReady() {
            add("ready");
        }

        public void onAdError(String message, int code) {
            add("error " + code);
        }
    }

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        // Fills HjAdClient.map, from which the Wk test reads the "banner-1" config; init returns
        // only after its config request has ended.
        HjAdClientTest.init("fs-app");
    }

    @Test
    public void theWkBannerShowsWhenAttachedAndItsCloseStartsTheCoolDown() throws Exception {
        BannerAdWrapper banner = new BannerAdWrapper(activity, HjAdClient.map.get("banner-1").mWkBean, events);
        content.addView(banner.getView());
        // Display is reported only after the view is attached, so the test waits for it before
        // tapping the close mark.
        StandIn.await(() -> events.contains("display"));
        BannerAdTest.tapCloseMark(banner.getView());
        assertEquals(List.of("ready", "display", "close 1"), events);
        // The Wk banner reports close type 1 for a tap on its close mark and stores the close time
        // under wk_close_limit_time plus the slot id.
        assertEquals(true, AppContext.getLong("wk_close_limit_time" + "banner-1", 0) > 0);

        events.clear();
        banner = new BannerAdWrapper(activity, HjAdClient.map.get("banner-1").mWkBean, events);
        // With the close button hidden, the same tap on the close mark is reported as a click, and
        // no close follows.
        banner.setCloseButtonVisible(false);
        content.addView(banner.getView());
        StandIn.await(() -> events.contains("display"));
        BannerAdTest.tapCloseMark(banner.getView());
        assertEquals(List.of("ready", "display", "click"), events);
    }

    @Test
    public void theGdtBannersLoadShowAndCloseWithTheirCoolDowns() throws Exception {
        AdSourceSelector.GdtSourceConfig config = new AdSourceSelector.GdtSourceConfig();
        config.adSlotId = "gdt-banner-1";
        // A closeLimitTime of 60 is set so that closing stores a time under gdt_close_limit_time
        // plus the slot id, checked below.
        config.closeLimitTime = 60;
        GdtBannerAd banner = new GdtBannerAd(activity, config, events);
        banner.loadAd();
        content.addView(banner.getView());
        // Runs the queued main-thread work so the ready and display callbacks arrive before the
        // clicks.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup view = (ViewGroup) banner.getView();
        // Child 0 is clicked as the ad body and child 1 as the close control. Closing removes the
        // banner view from its parent, hence the null parent check and close type 6.
        view.getChildAt(0).performClick();
        view.getChildAt(1).performClick();
        assertNull(view.getParent());
        assertEquals(List.of("ready", "display", "click", "close 6"), events);
        assertEquals(true, AppContext.getLong("gdt_close_limit_time" + "gdt-banner-1", 0) > 0);

        events.clear();
        // An empty slot id makes the unified banner report error 5004 and no other callback.
        config.adSlotId = "";
        GdtUnifiedBannerAd unified = new GdtUnifiedBannerAd(activity, config, events);
        unified.loadAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("error 5004"), events);
    }
}
