/*
 * Tests AdClickHandler, which acts on a click according to the AdRequest it is given. It may start
 * a browser, open a deep link or show a landing page in a dialog with a WebView, and it reports
 * clicks and wakeups to the server. Ads come from StandIn.requestAd by slot and type, and
 * handleScheme registers a viewer so that deep links can resolve. The tests also cover URL macros,
 * when the click is reported, WebView debugging and the no-network path.
 */
package com.zendalia.ssp.base.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import adserver.StandIn;

import com.zendalia.ssp.base.core.common.ConstantPool.AdType;
import com.zendalia.ssp.base.core.request.json.AdRequest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AdClickHandlerTest {
    private Activity activity;
    private AdClickHandler handler;
    /**
     * Each state value handed to the click listener, in call order.
     */
    private final List<Integer> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        handler = new AdClickHandler(activity);
        handler.setClickAdListener(states::add);
    }

    /** An installed activity that takes VIEW intents of scheme. */
    public static void handleScheme(String scheme) {
        ComponentName app = new ComponentName("com.example.viewer", "com.example.viewer.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // DEFAULT is required for an implicit VIEW intent to resolve to an activity, and BROWSABLE
        // matches intents that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        // Registers the component in the shadow package manager, so intents for the scheme resolve
        // to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void deepLinkOpensOnceTrackedOrFallsBackToTheBrowser() throws Exception {
        AdRequest ad = StandIn.requestAd("splash-1", AdType.SPLASH);
        handler.clickAd(ad);
        // With no handler for the deep link's scheme, the click falls back to the browser with the
        // landing URL.
        assertEquals("http://www.testhost.example/landing/splash", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        handleScheme("game");
        handler.clickAd(ad);
        // Two clicks once the scheme is handled: the deep link opens, yet one click and one wakeup
        // are tracked in all.
        handler.clickAd(ad);
        assertEquals("game://open/level1", shadowOf(activity).getNextStartedActivity().getDataString());
        StandIn.await(() -> StandIn.count("wakeup/splash") == 1);
        // Extra time so a late second tracking request would show up before the counts are
        // checked.
        Thread.sleep(300);
        assertEquals(1, StandIn.count("clk/splash"));
        assertEquals(1, StandIn.count("wakeup/splash"));
    }

    /** Clicks a landing-page ad and returns the WebView of the dialog it opens. */
    public static WebView openLandingPage(AdClickHandler handler, AdRequest ad) {
        handler.clickAd(ad);
        shadowOf(Looper.getMainLooper()).idle();
        return landingPage();
    }

    /** The WebView of the landing page that the latest dialog shows. */
    public static WebView landingPage() {
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // Walks from the dialog content through two nested layouts to the WebView, which sits as
        // the first child at each level.
        return (WebView) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void landingPageLoadsTheUrlWithMacrosAndTracksOnPageStartOrFinish() throws Exception {
        AdRequest ad = StandIn.requestAd("banner-1", AdType.BANNER);
        ad.downX = 12;
        WebView web = openLandingPage(handler, ad);
        // downX of 12 is filled into the landing URL as 12.0.
        assertEquals("http://www.testhost.example/landing/banner?x=12.0", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageStarted(web, ad.clickUrl, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, ad.clickUrl);
        StandIn.await(() -> StandIn.count("clk/banner?x=12.0") == 1);
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1, 3, 4, 2), states);

        AdRequest finishAd = StandIn.requestAd("reward-1", AdType.REWARDVIDEO);
        web = openLandingPage(handler, finishAd);
        assertEquals("http://www.testhost.example/landing/reward", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageStarted(web, finishAd.clickUrl, null);
        // For the reward ad the click is still unreported after onPageStarted and is sent only
        // after onPageFinished.
        assertFalse(finishAd.clickReported);
        shadowOf(web).getWebViewClient().onPageFinished(web, finishAd.clickUrl);
        StandIn.await(() -> StandIn.count("clk/reward") == 1);
    }

    /** Records what the SDK asks of WebView's remote debugging. */
    @Implements(WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        /**
         * Boxed, so null means the setter was never called.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingWebView.class)
    public void landingPageTurnsOnWebViewDebuggingOnlyInADebuggableApp() throws Exception {
        openLandingPage(handler, StandIn.requestAd("banner-1", AdType.BANNER));
        // In an app without FLAG_DEBUGGABLE the setter is not called at all, so the field stays
        // null.
        assertNull(DebuggingWebView.debugging);

        // Setting the flag on the activity's ApplicationInfo is enough for the next landing page
        // to turn debugging on.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        openLandingPage(handler, StandIn.requestAd("reward-1", AdType.REWARDVIDEO));
        assertTrue(DebuggingWebView.debugging);
    }

    @Test
    public void withoutNetworkAClickOnlyToasts() throws Exception {
        AdRequest ad = StandIn.requestAd("banner-1", AdType.BANNER);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        handler.clickAd(ad);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("无网络", ShadowToast.getTextOfLatestToast());
        // Offline, the click shows only the toast and opens no landing dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void browserAndDeepLinkTypeStartTheViewAndTrackTheClick() throws Exception {
        AdRequest ad = StandIn.requestAd("native-1", AdType.NATIVE);
        handleScheme("http");
        handler.clickAd(ad);
        // Once an http handler exists, the native ad's click starts a VIEW activity for its click
        // URL, and the click is tracked once.
        assertEquals("http://click.testhost.example/gdt/landing", shadowOf(activity).getNextStartedActivity().getDataString());
        StandIn.await(() -> StandIn.count("clk/native") == 1);
    }
}
