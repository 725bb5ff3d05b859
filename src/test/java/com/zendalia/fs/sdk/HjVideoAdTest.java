/*
 * Tests HjVideoAd, the reward video, across its Wk and Gdt sources. setUp initializes the client,
 * sets sCategory to 0, clears RewardVideoManager and makes every ShadowMediaPlayer source 15
 * seconds long, so playback can reach its end under a driven looper. Each test loads a slot, shows
 * it and drives the player or dialog, then checks the callback sequence in Events. A repeat load
 * is then shown to fail because of the cool-down or the daily cap; other cases are a source
 * failure and a bad slot config.
 */
package com.zendalia.fs.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import adserver.StandIn;

import app.net.config.AppContext;
import app.util.SpUtils;

import com.zendalia.fs.sdk.listener.HjVideolistener;
import com.zendalia.ssp.base.util.RewardVideoManager;
import com.zendalia.ssp.sdk.normal.RewardVideoActivity;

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
public class HjVideoAdTest {
    private Activity activity;
    private final Events events = new Events();

    /** An HjVideolistener that notes each callback as a word. */
    static final class Events extends CopyOnWriteArrayList<String> implements HjVideolistener {
        public void onSuccess() {
            add("success");
        }

        public void onAdShow() {
            add("show");
        }

        public void onAdClose() {
            add("close");
        }

        public void onAdClick() {
            add("click");
        }

        public void onAdFailed(String message) {
            add("failed " + message);
        }

        public void onFail() {
            add("fail");
        }

        public void onPlayEnd() {
            add("end");
        }
    }

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        HjAdClientTest.init("fs-app");
        HjAdClient.sCategory = 0;
        // Drops any video RewardVideoManager kept from an earlier test.
        RewardVideoManager.getInstance().onDestroy();
        // Every source reports 15,000 ms of media and no preparation delay, so idling past 15
        // seconds reaches the end of playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(15000, 0));
    }

    private HjVideoAd load(String slot) throws Exception {
        // Clears events first, so each assertion sees only this load's callbacks.
        events.clear();
        HjVideoAd ad = new HjVideoAd(slot, activity, events);
        ad.loadAd();
        StandIn.await(() -> !events.isEmpty());
        return ad;
    }

    private static void idleFor(int millis) {
        // Steps the clock in 100 ms slices, 160 of them for 16000, so work posted during one step
        // runs as time moves on.
        for (int t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void aWkVideoPlaysThroughTheSdkAndItsCloseStartsTheCoolDown() throws Exception {
        HjVideoAd ad = load("reward-lands");
        assertEquals(List.of("success"), events);
        assertTrue(ad.isReady());
        ad.show();
        // show starts RewardVideoActivity; the intent it started is taken from the application and
        // used to build that activity here.
        ActivityController<RewardVideoActivity> video = Robolectric.buildActivity(RewardVideoActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // Sixteen seconds runs past the 15-second media, so end is reported before the activity is
        // finished.
        idleFor(16000);
        video.get().finish();
        video.pause().stop().destroy();
        assertEquals(List.of("success", "show", "end", "close"), events);

        load("reward-lands");
        // The close started a cool-down, so the same slot now reports only fail.
        assertEquals(List.of("fail"), events);
    }

    @Test
    public void aGdtVideoPlaysAndTheDailyCapHoldsForCategory1() throws Exception {
        HjVideoAd ad = load("reward-gdt");
        assertTrue(ad.isReady());
        ad.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
        idleFor(15000);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("success", "show", "click", "end", "close"), events);

        HjAdClient.sCategory = 1;
        // Stores 3 for today's start; with sCategory at 1 the next load fails, as the daily cap
        // requires.
        SpUtils.getInstance().put(AppContext.getTodayStartMillis(), 3);
        load("reward-gdt");
        assertEquals(List.of("fail"), events);
    }

    @Test
    public void eachSourceIsTriedOnceThenTheCallerHearsFail() throws Exception {
        load("reward-fail");
        idleFor(1000);
        assertEquals(List.of("fail"), events);
        // Both sources were tried, yet the server saw one request for the slot and the caller
        // heard a single fail.
        assertEquals(1, StandIn.count("slot=reward-fail"));

        load("reward-none");
        // reward-none reports through onAdFailed with code 159 instead of onFail.
        assertEquals(List.of("failed 广告位配置出错 code:159"), events);
    }
}
