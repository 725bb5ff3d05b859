/*
 * Robolectric tests of AdManager.showSplashAd against the StandIn ad server, each one recording
 * the SDK's callbacks as strings in a BannerAdTest.Events list. A served splash is laid over the
 * activity's content view; tapping its close mark detaches it and starts the Placeholder activity.
 * A slot that gets no ad reports error 6 and also starts the placeholder. An empty slot id reports
 * error -1281 at once and starts the placeholder only after two seconds of main-looper time.
 */
package com.zendalia.ssp.sdk.normal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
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

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {
    /** The host's page behind the splash. */
    public static final class Placeholder extends Activity {
    }

    private Activity activity;
    private ViewGroup content;
    private final BannerAdTest.Events events = new BannerAdTest.Events();

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
    }

    /**
     * Takes the next activity the test activity started, so each call uses up one start. If
     * nothing was started, getComponent is called on null and throws a NullPointerException.
     */
    private String startedPage() {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theSplashShowsOverTheActivityAndItsCloseOpensThePlaceholderPage() throws Exception {
        AdManager.showSplashAd(activity, Placeholder.class, "splash-1", events);
        StandIn.await(() -> StandIn.count("imp/splash") == 1);
        // Takes the newest child of the content view as the splash, since the splash is added over
        // the host's own views.
        View splash = content.getChildAt(content.getChildCount() - 1);
        assertEquals(content.getWidth(), splash.getWidth());
        BannerAdTest.tapCloseMark(splash);
        assertNull(splash.getParent());
        assertEquals(Placeholder.class.getName(), startedPage());
        // The callbacks must arrive in exactly this order, and no other callback may be recorded
        // in between.
        assertEquals(List.of("ready", "display", "close 1"), events);

        // The overload that takes a prebuilt SplashAd must lead to a second splash impression,
        // bringing the count from 1 to 2.
        AdManager.showSplashAd(activity, new SplashAd(activity, Placeholder.class, "splash-1"), events);
        StandIn.await(() -> StandIn.count("imp/splash") == 2);
    }

    @Test
    public void aFailedSplashOpensThePlaceholderPage() throws Exception {
        AdManager.showSplashAd(activity, Placeholder.class, "splash-none", events);
        // The failure path starts the placeholder asynchronously, so the test waits for a started
        // activity instead of an impression.
        StandIn.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Placeholder.class.getName(), startedPage());
        assertEquals(List.of("error 6"), events);
    }

    @Test
    public void withoutASlotThePlaceholderPageOpensAfterTwoSeconds() throws Exception {
        AdManager.showSplashAd(activity, Placeholder.class, "", events);
        // The empty slot is rejected synchronously: the error is recorded before the main looper
        // has run at all.
        assertEquals(List.of("error -1281"), events);
        // After 1900 ms of looper time nothing has started yet. The next 100 ms bring the total to
        // 2000 ms, when the placeholder must have started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Placeholder.class.getName(), startedPage());
    }
}
