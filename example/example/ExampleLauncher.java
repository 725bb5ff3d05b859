/*
 * Drives a scripted end-to-end run of the host activity under Robolectric with native graphics. It
 * starts the ad server from StandIn.start, grants permissions, gives every media file a 15 s
 * duration, and marks http links as openable. Each step shows one ad kind and waits on a server
 * request count or on UI state through StandIn.await. It then saves a screenshot, simulates a
 * click, closes the ad and prints any started activities. All steps share one host activity and
 * its content view, so init must run first and each ad must close before the next step looks for
 * the newest child or dialog. At the end it prints the tracker requests the server saw.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import adserver.StandIn;
import adserver.StandInAdServer;

import app.ad.bidding.AdInitState;

import com.zendalia.ssp.base.core.AdClickHandlerTest;
import com.zendalia.ssp.sdk.normal.BannerAdTest;
import com.zendalia.ssp.sdk.normal.RewardVideoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/**
 * Runs the example host app under Robolectric against the stand-in ad server: it shows each ad,
 * clicks it once, prints the callbacks and requests, and saves a screenshot of each ad under
 * target/example/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleLauncher {
    /**
     * Screenshots are written under target/example, relative to the working directory.
     */
    private static final File SHOTS = new File("target/example");
    /**
     * Switched off for the rest of the run after the first screenshot that fails.
     */
    private boolean screenshots = true;
    private Application app;

    private static void step(String name) {
        System.out.println();
        System.out.println("===== " + name + " =====");
    }

    private static void idleFor(int millis) {
        // Advances the main looper clock in 100 ms steps so that posted and delayed tasks run in
        // order. For example, idleFor(1000) takes ten steps, and a value that is not a multiple of
        // 100 rounds up, so 250 takes three.
        for (int t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private void screenshot(View view, String name) {
        if (!screenshots) {
            return;
        }
        try {
            // Draws the view at its current laid-out size into an ARGB bitmap. A view with zero
            // width or height makes createBitmap throw, which lands in the catch below.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            SHOTS.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(SHOTS, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/example/" + name + ".png");
        } catch (Throwable e) {
            // Any failure, including missing native graphics, turns off later screenshots instead
            // of failing the test.
            screenshots = false;
            System.out.println("no native graphics on this machine (" + e + "): running on without screenshots");
        }
    }

    private void printStarted() {
        Intent intent;
        // Drains the queue of activity-start intents, so each intent is printed once and later
        // calls see only new ones.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("started: " + intent);
        }
    }

    private static View lastChild(ViewGroup group) {
        // The ad views under test are the ones most recently added to the content view.
        return group.getChildAt(group.getChildCount() - 1);
    }

    /** A download ad asks before it uses mobile data: the user confirms. */
    private static void confirmMobileDownload() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void closeLatestDialog() {
        // Dismisses whichever dialog opened last, then lets a second of main-looper time pass so
        // the close callbacks run.
        ShadowDialog.getLatestDialog().dismiss();
        idleFor(1000);
    }

    @Test
    public void run() throws Exception {
        StandInAdServer server = StandIn.start();
        app = RuntimeEnvironment.getApplication();
        // Grants these permissions up front, so any code that checks them during the run finds
        // them granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every media source reports a 15000 ms duration with no preparation delay, which the
        // reward step's 16 s idle outlasts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(15000, 0));
        // the device has a browser
        AdClickHandlerTest.handleScheme("http");

        step("init");
        // setup() takes the activity through create, start and resume, so onCreate has already
        // called HjAdClient.init.
        ActivityController<ExampleHostActivity> controller = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        ExampleHostActivity host = controller.get();
        ViewGroup content = host.findViewById(android.R.id.content);
        // Waits for init status 2; init sets the status to 1 before it requests the config.
        StandIn.await(() -> AdInitState.initStatus == 2);
        System.out.println("config arrived, status " + AdInitState.initStatus);

        step("banner");
        host.showBanner();
        // Waits until the server has counted exactly one banner impression request.
        StandIn.await(() -> StandIn.count("imp/banner") == 1);
        View banner = lastChild(content);
        screenshot(banner, "banner");
        // Taps 10 px in from the view's top-left corner.
        BannerAdTest.tap(banner, 10, 10);
        // Robolectric's WebView loads nothing: the landing page reports its start itself
        WebView page = AdClickHandlerTest.landingPage();
        // Calls the page-started callback by hand, with the last loaded URL and no favicon.
        shadowOf(page).getWebViewClient().onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
        closeLatestDialog();

        step("splash");
        host.showSplash();
        StandIn.await(() -> StandIn.count("imp/splash") == 1);
        View splash = lastChild(content);
        screenshot(splash, "splash");
        BannerAdTest.tap(splash, 10, 10);
        // The close mark closes the splash, which starts its placeholder page; printStarted then
        // lists that page.
        BannerAdTest.tapCloseMark(splash);
        printStarted();

        step("interstitial");
        host.showInterstitial("insert-1");
        // The interstitial shows as a dialog, and the wait ends once the newest dialog is on
        // screen.
        StandIn.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        idleFor(1000);
        Dialog interstitial = ShadowDialog.getLatestDialog();
        // The ad view is the first child of the dialog's content frame.
        View interstitialView = ((ViewGroup) interstitial.findViewById(android.R.id.content)).getChildAt(0);
        screenshot(interstitialView, "interstitial");
        BannerAdTest.tap(interstitialView, 10, 10);
        // The click opens a mobile-data confirmation, and confirming it leads to the single
        // download request awaited next.
        confirmMobileDownload();
        StandIn.await(() -> StandIn.count("dwnl/insert") == 1);
        interstitial.dismiss();
        idleFor(1000);
        printStarted();

        step("gdt interstitial");
        // Slot "gdt-only" shows a dialog whose clickable view is the first child of
        // android.R.id.custom, not of the content frame.
        host.showInterstitial("gdt-only");
        StandIn.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog gdt = ShadowDialog.getLatestDialog();
        idleFor(1000);
        screenshot(gdt.getWindow().getDecorView(), "gdt-interstitial");
        ((ViewGroup) gdt.findViewById(android.R.id.custom)).getChildAt(0).performClick();
        closeLatestDialog();

        step("native");
        host.showNative();
        StandIn.await(() -> StandIn.count("imp/native") == 1);
        // Waits until the card's fourth child, the second image, has a drawable, so the screenshot
        // includes the loaded images.
        StandIn.await(() -> ((android.widget.ImageView) host.nativeCard.getChildAt(3)).getDrawable() != null);
        screenshot(host.nativeCard, "native");
        // The click and close go straight through the kept native ad reference, with the card as
        // the clicked view.
        host.nativeAd.handlerClick(host.nativeCard);
        host.nativeAd.handleClose();
        printStarted();

        step("reward video");
        host.showRewardVideo();
        // The reward video runs in its own activity. The intent is only peeked here so it stays
        // queued for buildActivity below.
        StandIn.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        ActivityController<RewardVideoActivity> video = Robolectric.buildActivity(RewardVideoActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // Sixteen seconds of looper time lets the 15 s video play to the end, so the end card
        // shows.
        idleFor(16000);
        View endCard = video.get().findViewById(android.R.id.content);
        screenshot(endCard, "reward-end-card");
        // Views are found by resource name because their ids are generated; clicking the detail
        // button needs the same mobile-data confirmation.
        endCard.findViewById(app.getResources().getIdentifier("hj_lands_tv_detail", "id", app.getPackageName())).performClick();
        confirmMobileDownload();
        StandIn.await(() -> StandIn.count("clk/reward-lands") == 1);
        endCard.findViewById(app.getResources().getIdentifier("hj_lands_iv_close", "id", app.getPackageName())).performClick();
        // Tears down the video activity before the host activity, the reverse of the order they
        // were opened in.
        video.pause().stop().destroy();
        idleFor(1000);

        step("end");
        // Destroying the host runs its onDestroy, which tears down the ad manager.
        controller.pause().stop().destroy();
        System.out.println("trackers the stand-in saw:");
        for (String request : server.requests()) {
            // Only requests to the tracking host are printed.
            if (request.contains("track.testhost.example")) {
                System.out.println("  " + request);
            }
        }
    }
}
