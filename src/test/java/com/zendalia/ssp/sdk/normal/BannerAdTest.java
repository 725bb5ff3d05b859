/*
 * Drives banner ads against the StandIn server on a Robolectric activity. They are shown through
 * AdManager.showBanner or built directly as BannerAd. Events records every AdListener callback as
 * a word, so the order of ready, display, click, error and close can be compared as a list.
 * InsertAdTest reuses it along with tap and tapCloseMark. idleFor moves the main looper's clock to
 * fire refresh and retry timers, and StandIn.await polls until the server has seen the expected
 * requests. Refreshes are counted by requests that carry the slot name and by tracked impressions.
 */
package com.zendalia.ssp.sdk.normal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import adserver.StandIn;
import adserver.StandInAdServer;

import com.zendalia.ssp.sdk.AdManager;
import com.zendalia.ssp.sdk.listener.AdListener;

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
public class BannerAdTest {
    private StandInAdServer server;
    private Activity activity;
    private ViewGroup content;
    private final Events events = new Events();

    /** An AdListener that notes each callback as a word. */
    public static final class Events extends CopyOnWriteArrayList<String> implements AdListener {
        public void onAdReady() {
            add("ready");
        }

        public void onAdError(String errorMsg, int errorCode) {
            // Only the code is kept, so assertions compare strings such as "error -1280".
            add("error " + errorCode);
        }

        public void onDisplayAd() {
            add("display");
        }

        public void onClickAd(int clickType) {
            add("click");
        }

        public void onCloseAd(int closeType) {
            // closeType is kept so tests can tell the ways of closing apart: the close mark gives
            // "close 1", and a dismissed insert dialog gives "close 2".
            add("close " + closeType);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
    }

    /**
     * Draws the view, which places its close mark, and taps it at x, y more than half a second
     * after any tap before (the SDK takes a tap within half a second for a double click).
     */
    public static void tap(View view, float x, float y) throws InterruptedException {
        // Sleeping 600 ms keeps this tap outside the half-second window of the previous one.
        Thread.sleep(600);
        // The bitmap takes the view's own size, so the view must already be laid out with a
        // nonzero width and height, or createBitmap throws.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        long now = SystemClock.uptimeMillis();
        // DOWN and UP share one position and are 50 ms apart, so the pair reads as a single short
        // tap. idle then runs whatever the tap posted to the main thread.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the close mark's corner. */
    public static void tapCloseMark(View view) throws InterruptedException {
        // Four pixels in from the right edge and down from the top; on a view 200 wide that is the
        // point 196, 4.
        tap(view, view.getWidth() - 4, 4);
    }

    private void idleFor(int seconds) {
        // Advances the main looper's clock by whole seconds and runs every task that falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void showBannerShowsTracksRefreshesAndClosesOnItsMark() throws Exception {
        AdManager.showBanner(activity, "banner-1", Gravity.BOTTOM, events);
        // The banner is the last child the call added to the content view.
        View banner = content.getChildAt(content.getChildCount() - 1);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        StandIn.await(() -> StandIn.count("imp/banner") == 1);
        assertEquals(List.of("ready", "display"), events);
        assertEquals(1, StandIn.count("slot=banner-1"));

        // Thirty seconds on the clock bring one refresh: a second request, a second impression,
        // and a second ready and display pair.
        idleFor(30);
        StandIn.await(() -> StandIn.count("imp/banner") == 2);
        assertEquals(2, StandIn.count("slot=banner-1"));

        tapCloseMark(banner);
        // Tapping the mark removes the banner from its parent and reports close type 1.
        assertNull(banner.getParent());
        assertEquals(List.of("ready", "display", "ready", "display", "close 1"), events);
    }

    @Test
    public void aClickOpensTheAdAndPausesTheRefreshUntilTheDialogCloses() throws Exception {
        AdManager.showBanner(activity, "banner-1", Gravity.TOP, events);
        View banner = content.getChildAt(content.getChildCount() - 1);
        StandIn.await(() -> StandIn.count("imp/banner") == 1);
        // A tap away from the mark counts as a click and opens a dialog. Forty seconds later there
        // has still been no second request, so the refresh is held while the dialog is up.
        tap(banner, 10, 10);
        assertEquals("click", events.get(events.size() - 1));
        idleFor(40);
        assertEquals(1, StandIn.count("slot=banner-1"));

        // Dismissing the dialog lets the refresh run again, and a second request follows after two
        // more seconds on the clock.
        ShadowDialog.getLatestDialog().dismiss();
        idleFor(2);
        StandIn.await(() -> StandIn.count("slot=banner-1") == 2);

        // Once the banner leaves the view tree, no further request is made even after 40 seconds.
        content.removeView(banner);
        idleFor(40);
        assertEquals(2, StandIn.count("slot=banner-1"));
    }

    @Test
    public void aFailedRefreshIsRetriedAndBadArgumentsAreOnlyLogged() throws Exception {
        AdManager.showBanner(activity, "banner-1", Gravity.BOTTOM, events);
        StandIn.await(() -> StandIn.count("imp/banner") == 1);
        // The refresh at 30 seconds hits the dead port and reports error -1280. The server is then
        // reachable again, and 60 more seconds let the retry succeed as the second impression.
        StandIn.proxyTo(StandIn.deadPort());
        idleFor(30);
        StandIn.await(() -> events.contains("error -1280"));
        StandIn.proxyTo(server.port());
        Thread.sleep(200); // the retry is posted right after the listener hears the error
        idleFor(60);
        StandIn.await(() -> StandIn.count("imp/banner") == 2);

        int children = content.getChildCount();
        // An empty slot and a null activity add no view, and neither call throws.
        AdManager.showBanner(activity, "", Gravity.BOTTOM, events);
        AdManager.showBanner(null, "banner-1", Gravity.BOTTOM, events);
        assertEquals(children, content.getChildCount());
    }

    @Test
    public void aBannerWhoseFirstRequestFailsIsAskedForAgain() throws Exception {
        // Here the very first request fails, and the retry that follows the error still gets one
        // impression out.
        StandIn.proxyTo(StandIn.deadPort());
        AdManager.showBanner(activity, "banner-1", Gravity.BOTTOM, events);
        StandIn.await(() -> events.contains("error -1280"));
        StandIn.proxyTo(server.port());
        Thread.sleep(200); // the retry is posted right after the listener hears the error
        idleFor(60);
        StandIn.await(() -> StandIn.count("imp/banner") == 1);
    }

    @Test
    public void aHostAttachedBannerRequestsOnAttachAndCanHideItsCloseMark() throws Exception {
        // A BannerAd built directly sends its request once its view is added to the content,
        // without showBanner.
        BannerAd ad = new BannerAd(activity, "banner-1");
        ad.setHjAdListener(events);
        content.addView(ad.getAdView());
        StandIn.await(() -> events.contains("display"));
        // With the close mark hidden, a tap on its corner counts as a click and no close is
        // reported.
        ad.getAdView().setCloseBtnVisible(false);
        tapCloseMark(ad.getAdView());
        assertEquals(List.of("ready", "display", "click"), events);
    }
}
