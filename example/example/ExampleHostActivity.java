/*
 * Sets up a host screen that starts the ad SDK when it is created and offers one method for each
 * ad kind. Each method wires a callback object that prints every event to standard output as "[ad]
 * callback". onCreate builds a white vertical card holding two text views and two image views with
 * fixed ids 1 to 4, and the native ad later binds its title, description and images to those ids.
 * The interstitial and reward-video methods show their ad from inside the ready callback, so
 * showing waits on loading. onDestroy tears down the ad manager after the activity's own teardown.
 */
package example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendalia.fs.sdk.HjAdClient;
import com.zendalia.fs.sdk.HjInsertAd;
import com.zendalia.fs.sdk.HjNativeAd;
import com.zendalia.fs.sdk.HjVideoAd;
import com.zendalia.fs.sdk.listener.HjAdListener;
import com.zendalia.fs.sdk.listener.HjNativeAdDataRef;
import com.zendalia.fs.sdk.listener.HjNativeAdListener;
import com.zendalia.fs.sdk.listener.HjVideolistener;
import com.zendalia.ssp.sdk.AdManager;
import com.zendalia.ssp.sdk.listener.AdListener;

import java.util.List;

/**
 * A host app's activity: it starts the SDK and shows one ad of each kind, printing every callback.
 */
public class ExampleHostActivity extends Activity {
    public static final String APP_ID = "fs-app";
    /**
     * These are the view ids of the native card's children. showNative binds the ad's fields to
     * these same ids, so the two must stay in step.
     */
    static final int TITLE = 1, DESC = 2, IMAGE_1 = 3, IMAGE_2 = 4;

    /** The host's own card for the native ad. */
    LinearLayout nativeCard;
    /**
     * Set from the first loaded native ad in showNative, and null until that callback runs.
     */
    HjNativeAdDataRef nativeAd;

    /** The page the splash opens when it closes. */
    public static class PlaceholderActivity extends Activity {
    }

    /**
     * Every callback in this class reports through here; for example, print("banner", "onAdReady")
     * writes "[banner] onAdReady".
     */
    static void print(String ad, String callback) {
        System.out.println("[" + ad + "] " + callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nativeCard = new LinearLayout(this);
        nativeCard.setOrientation(LinearLayout.VERTICAL);
        nativeCard.setBackgroundColor(Color.WHITE);
        // A width of -1 is MATCH_PARENT, so each text row spans the card's width at 60 px high;
        // the two image views are fixed at 160 by 90 px.
        nativeCard.addView(withId(new TextView(this), TITLE), new LinearLayout.LayoutParams(-1, 60));
        nativeCard.addView(withId(new TextView(this), DESC), new LinearLayout.LayoutParams(-1, 60));
        nativeCard.addView(withId(new ImageView(this), IMAGE_1), new LinearLayout.LayoutParams(160, 90));
        nativeCard.addView(withId(new ImageView(this), IMAGE_2), new LinearLayout.LayoutParams(160, 90));
        setContentView(nativeCard);
        // Called after setContentView so the card exists before any ad call; init stores category
        // 0 as it is.
        HjAdClient.init(this, APP_ID, 0);
    }

    /**
     * Sets the id and returns the same view, so a child can be made and added in one expression.
     */
    private static <V extends android.view.View> V withId(V view, int id) {
        view.setId(id);
        return view;
    }

    /** An SSP listener that prints what the ad named does. */
    static AdListener adListener(final String ad) {
        return new AdListener() {
            public void onAdReady() {
                print(ad, "onAdReady");
            }

            public void onAdError(String errorMsg, int errorCode) {
                print(ad, "onAdError " + errorCode + " " + errorMsg);
            }

            public void onDisplayAd() {
                print(ad, "onDisplayAd");
            }

            public void onClickAd(int clickType) {
                print(ad, "onClickAd " + clickType);
            }

            public void onCloseAd(int closeType) {
                print(ad, "onCloseAd " + closeType);
            }
        };
    }

    public void showBanner() {
        // Requests slot "banner-1" at the bottom of the screen, and every event is printed under
        // the tag "banner".
        AdManager.showBanner(this, "banner-1", Gravity.BOTTOM, adListener("banner"));
    }

    public void showSplash() {
        // PlaceholderActivity is the page the splash ad is given to open when it closes.
        AdManager.showSplashAd(this, PlaceholderActivity.class, "splash-1", adListener("splash"));
    }

    /** Loads the interstitial of slot and shows it once it is ready. */
    public HjInsertAd showInterstitial(final String slot) {
        // Each call makes a new interstitial for the given slot, and the slot id doubles as the
        // print tag.
        final HjInsertAd ad = new HjInsertAd(this, slot);
        ad.setAdListener(new HjAdListener() {
            public void onDisplayAd() {
                print(slot, "onDisplayAd");
            }

            public void onClickAd() {
                print(slot, "onClickAd");
            }

            public void onCloseAd() {
                print(slot, "onCloseAd");
            }

            public void onAdReady() {
                print(slot, "onAdReady");
                // Because show is called inside onAdReady, the ad appears as soon as it finishes
                // loading, with no separate show call from the host.
                ad.show();
            }

            public void onAdError(String reason, int errorCode) {
                print(slot, "onAdError " + errorCode + " " + reason);
            }
        });
        // Loading starts only after the listener is set, so the listener is in place before any
        // callback.
        ad.loadAd();
        // Returned so a caller can hold on to the ad, which may not be loaded yet.
        return ad;
    }

    /** Loads a native ad into the host's card and records its impression. */
    public void showNative() {
        HjNativeAd ad = new HjNativeAd(this, "native-1");
        ad.setListener(new HjNativeAdListener() {
            public void onADLoaded(List<HjNativeAdDataRef> adDataList) {
                print("native", "onADLoaded " + adDataList.size());
                // Only the first returned ad is used, and it is kept in nativeAd so it can be
                // clicked or closed later.
                nativeAd = adDataList.get(0);
                nativeAd.bindingTitle(TITLE);
                nativeAd.bindingDesc(DESC);
                nativeAd.bindingImg3(new int[]{IMAGE_1, IMAGE_2});
                // The impression is recorded against the whole card, after the three bindings
                // above.
                nativeAd.recordImpression(nativeCard);
            }

            public void onADError(String reason, int errorCode) {
                print("native", "onADError " + errorCode + " " + reason);
            }
        });
        ad.loadData();
    }

    /** Loads the reward video and plays it once it is loaded. */
    public HjVideoAd showRewardVideo() {
        // A one-element array lets the listener, which is created inside the constructor call,
        // reach the ad that the constructor returns.
        final HjVideoAd[] ad = new HjVideoAd[1];
        ad[0] = new HjVideoAd("reward-lands", this, new HjVideolistener() {
            public void onSuccess() {
                print("reward", "onSuccess");
                // onSuccess is the load-finished event here, so the video plays as soon as it has
                // loaded.
                ad[0].show();
            }

            public void onAdShow() {
                print("reward", "onAdShow");
            }

            public void onAdClose() {
                print("reward", "onAdClose");
            }

            public void onAdClick() {
                print("reward", "onAdClick");
            }

            public void onAdFailed(String message) {
                print("reward", "onAdFailed " + message);
            }

            public void onFail() {
                print("reward", "onFail");
            }

            public void onPlayEnd() {
                print("reward", "onPlayEnd");
            }
        });
        ad[0].loadAd();
        return ad[0];
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ad manager is torn down after super.onDestroy, and the log line records that it ran.
        AdManager.onDestroy();
        Log.i("example", "AdManager.onDestroy()");
    }
}
