/*
 * Tests rewarded video ads end to end. RewardVideoAd loads from the StandIn server and may cache
 * the video. show starts RewardVideoActivity, which plays the video through Robolectric's
 * ShadowMediaPlayer, sends the video trackers and then shows an end card. setUp initialises
 * AdManager, tears down the shared RewardVideoManager and makes each media source 15 seconds long,
 * so play(16000) runs past the end. Events records every RewardVideoListener callback as a word.
 * The tests cover caching and load refusal, player controls and trackers, portrait, landscape and
 * HTML end cards, the back key, and playback errors.
 */
package com.zendalia.ssp.sdk.normal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import adserver.StandIn;

import com.zendalia.ssp.base.SdkConfig;
import com.zendalia.ssp.base.util.RewardVideoManager;
import com.zendalia.ssp.base.video.player.widget.ResUtil;
import com.zendalia.ssp.sdk.AdManager;
import com.zendalia.ssp.sdk.listener.RewardVideoListener;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoAdTest {
    /**
     * The URL the reward-1 video is fetched from; the cache check and the GET count use it.
     */
    private static final String VIDEO = "http://cdn.testhost.example/video/reward.mp4";
    private Application app;
    private final Events events = new Events();

    /** A RewardVideoListener that notes each callback as a word. */
    static final class Events extends CopyOnWriteArrayList<String> implements RewardVideoListener {
        public void onError(int errCode, String errMsg) {
            add("error " + errCode);
        }

        public void onSuccess() {
            add("success");
        }

        public void onAdShow() {
            add("show");
        }

        public void onAdClick() {
            add("click");
        }

        public void onPlayEnd() {
            add("end");
        }

        public void onAdClose() {
            add("close");
        }

        public void onCacheSuccess() {
            add("cached");
        }

        public void onCacheFailed() {
            add("not cached");
        }
    }

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        AdManager.init(app, "test-app");
        RewardVideoManager.getInstance().onDestroy();
        // MediaInfo(15000, 0) gives every source a 15000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(15000, 0));
    }

    private RewardVideoAd load(String slot) throws Exception {
        RewardVideoAd ad = new RewardVideoAd(app, slot, events);
        ad.loadAd();
        // Waits for the success callback. events keeps its earlier entries, so callers clear it
        // first when they need a fresh check.
        StandIn.await(() -> events.contains("success"));
        return ad;
    }

    /** Shows the loaded ad and runs the activity that show() starts. */
    private ActivityController<RewardVideoActivity> show(RewardVideoAd ad) {
        // show is called twice, yet only one activity start is recorded, so a second show of the
        // same ad starts nothing.
        ad.show();
        ad.show();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Robolectric does not run the started intent by itself, so the test builds the activity
        // from it and idles the looper to run what setup posted.
        ActivityController<RewardVideoActivity> controller = Robolectric.buildActivity(RewardVideoActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void play(int millis) {
        // Advances in 100 ms steps rather than one jump, running what falls due in each step;
        // 16000 ms is 160 steps.
        for (int t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static <V extends View> V find(View root, String id) {
        // Resolves the id from its resource name through ResUtil before looking it up under root.
        return root.findViewById(ResUtil.getResId(id, "id"));
    }

    @Test
    public void loadingCachesAPrefetchVideoOnceAndRefusesWhilePlaying() throws Exception {
        RewardVideoAd ad = load("reward-1");
        assertTrue(ad.isReady());
        // The cached callback and the video/loaded tracker mark the end of the prefetch, and the
        // proxy then reports the URL as cached.
        StandIn.await(() -> events.contains("cached") && StandIn.count("video/loaded") == 1);
        assertTrue(AdManager.getProxy(VIDEO).isCached(VIDEO));
        events.clear();
        // Loading the same slot again reports success and cached without a second GET of the
        // video.
        ad.loadAd();
        StandIn.await(() -> events.containsAll(List.of("success", "cached")));
        assertEquals(1, StandIn.count("GET " + VIDEO));

        events.clear();
        load("reward-lands");
        // The reward-lands slot reports its video as not cached.
        assertTrue(events.contains("not cached"));

        events.clear();
        ActivityController<RewardVideoActivity> activity = show(ad);
        // While the activity shows the ad, a load is refused with error 1025. After the activity
        // is destroyed, loading works again.
        ad.loadAd();
        assertEquals("error 1025", events.get(events.size() - 1));
        activity.pause().stop().destroy();
        events.clear();
        load("reward-1");

        events.clear();
        // A null context and an empty slot fail in the constructor with error 2, and loading the
        // reward-none slot fails with error 6. The await waits for all three.
        new RewardVideoAd(null, "reward-1", events);
        new RewardVideoAd(app, "", events);
        new RewardVideoAd(app, "reward-none", events).loadAd();
        StandIn.await(() -> events.size() == 3);
        assertEquals(List.of("error 2", "error 2", "error 6"), events);
    }

    @Test
    public void theVideoPlaysWithItsTrackersAndControlsThenTheEndCardShows() throws Exception {
        // Started without the intent that show builds, the activity finishes at once.
        assertTrue(Robolectric.buildActivity(RewardVideoActivity.class).setup().get().isFinishing());
        RewardVideoAd ad = new RewardVideoAd(app, "reward-1", events);
        // show before loadAd starts no activity.
        ad.show();
        assertNull(shadowOf(app).getNextStartedActivity());
        ad.loadAd();
        StandIn.await(() -> events.containsAll(List.of("success", "cached")));
        ad.show();
        ActivityController<RewardVideoActivity> controller = Robolectric.buildActivity(RewardVideoActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        RewardVideoActivity activity = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        shadowOf(Looper.getMainLooper()).idle();
        // The player is read through SdkConfig.getCallback as an HjCustomView; its state is 3 once
        // the looper has idled.
        HjCustomView player = (HjCustomView) SdkConfig.getCallback();
        assertEquals(3, player.currentState);
        StandIn.await(() -> StandIn.count("imp/reward") == 1 && StandIn.count("video/start") == 1);

        // Two volume taps send one mute and one unmute tracker. Each start tap and the activity's
        // pause and resume move the state between 3 and 5. Only one pause tracker is expected even
        // though the player stopped twice.
        View volume = find(player, "hj_iv_volume");
        volume.performClick();
        volume.performClick();
        find(player, "hj_iv_start").performClick();
        assertEquals(5, player.currentState);
        find(player, "hj_iv_start").performClick();
        assertEquals(3, player.currentState);
        controller.pause();
        assertEquals(5, player.currentState);
        controller.resume();
        assertEquals(3, player.currentState);
        StandIn.await(() -> StandIn.count("video/mute") == 1 && StandIn.count("video/unmute") == 1
                && StandIn.count("video/pause") == 1);

        // Tapping detail opens a dialog, moves the state to 5 and counts as the click in the event
        // list; dismissing the dialog returns the state to 3.
        find(player, "hj_tv_detail").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, player.currentState);
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, player.currentState);

        // Sixteen seconds run past the 15-second video and send the q1, mid, q3 and end trackers
        // once each. The player then leaves its parent for the end card.
        play(16000);
        StandIn.await(() -> StandIn.count("video/q1") == 1 && StandIn.count("video/mid") == 1
                && StandIn.count("video/q3") == 1 && StandIn.count("video/end") == 1);
        assertNull(player.getParent());
        // subList(2, 5) skips the two entries from loading and checks show, click and end in that
        // order.
        assertEquals(List.of("show", "click", "end"), events.subList(2, 5));

        View card = activity.findViewById(android.R.id.content);
        assertEquals("Sky Racer", ((TextView) find(card, "hj_por_tv_title")).getText().toString());
        assertEquals("Race the clouds", ((TextView) find(card, "hj_por_tv_sub_title")).getText().toString());
        StandIn.await(() -> ((ImageView) find(card, "hj_por_iv_icon")).getDrawable() != null);
        // On the end card, detail adds another click and close finishes the activity. The close
        // callback is checked after destroy.
        find(card, "hj_por_tv_detail").performClick();
        assertEquals("click", events.get(events.size() - 1));
        find(card, "hj_por_iv_close").performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals("close", events.get(events.size() - 1));
    }

    @Test
    public void aLandscapeDownloadAdShowsItsLandscapeEndCard() throws Exception {
        // The reward-lands ad requests landscape, and its end card fills the hj_lands views; the
        // detail text is compared exactly as written.
        ActivityController<RewardVideoActivity> controller = show(load("reward-lands"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
        play(16000);
        View card = controller.get().findViewById(android.R.id.content);
        assertEquals("立即下载", ((TextView) find(card, "hj_lands_tv_detail")).getText().toString());
        assertEquals("Castle Quest", ((TextView) find(card, "hj_lands_tv_title")).getText().toString());
    }

    @Test
    public void theHtmlEndCardLoadsAndBackClosesItOnlyAfterTheVideo() throws Exception {
        ActivityController<RewardVideoActivity> controller = show(load("reward-html"));
        RewardVideoActivity activity = controller.get();
        // The HTML end card's WebView is the first child of the content's first child, and the
        // markup it loaded holds the title.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) layout.getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("<h1>Sky Racer</h1>"));
        // Back during the video leaves the activity running; after 16 seconds of play, the same
        // key finishes it.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(1, 1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        assertFalse(activity.isFinishing());
        play(16000);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(2, 2, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPlaybackErrorIsReportedAndEndsTheVideo() throws Exception {
        // Every source schedules an error with what 1 and extra -1004 at 1000 ms into playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaInfo info = new MediaInfo(15000, 0);
            info.scheduleErrorAtOffset(1000, 1, -1004);
            return info;
        });
        show(load("reward-1"));
        play(2000);
        // The listener hears error 1026, and an error report with ero_code -13 reaches the server.
        StandIn.await(() -> events.contains("error 1026") && StandIn.count("\"ero_code\":-13") == 1);
    }
}
