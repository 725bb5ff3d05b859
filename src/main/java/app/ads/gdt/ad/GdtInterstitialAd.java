/*
 * Adapts the GDT SDK's InterstitialAD to the app's InterstitialListener. The constructor creates
 * the SDK object and its listener inside a try block. If the SDK constructor throws, the error is
 * only printed and the field stays null, and the null checks in loadAd, showAd and onDestroy then
 * turn those calls into no-ops. The order of use is: construct, loadAd, wait for onAdReady,
 * showAd, then onDestroy. Click and close events also store per-slot cool-down deadlines in
 * AppContext.
 */
package app.ads.gdt.ad;

import app.ads.listener.InterstitialAd;
import app.ads.listener.InterstitialListener;
import app.ad.bidding.AdSourceSelector;
import app.net.config.AppContext;
import app.common.CacheKeys;

import android.app.Activity;

import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.ads.interstitial.InterstitialADListener;
import com.qq.e.comm.util.AdError;

public class GdtInterstitialAd implements InterstitialAd {

    private InterstitialAD interstitialAd;

    public GdtInterstitialAd(Activity activity, AdSourceSelector.GdtSourceConfig gdtBean, InterstitialListener listener) {
        try {
            interstitialAd = new InterstitialAD(activity, gdtBean.appId, gdtBean.adSlotId);
            interstitialAd.setADListener(new InterstitialADListener() {
                @Override
                public void onADReceive() {
                    if (listener != null) {
                        // onLoadState(2) is sent before onAdReady, so the listener has the load
                        // state by the time it hears the ad is ready.
                        listener.onLoadState(2);
                        listener.onAdReady();
                    }
                }

                @Override
                public void onNoAD(AdError adError) {
                    if (listener != null) {
                        listener.onAdError(adError.getErrorMsg(), adError.getErrorCode());
                    }
                }

                // Open and leave-application events are ignored; exposure is the only display
                // signal.
                @Override
                public void onADOpened() {

                }

                @Override
                public void onADExposure() {
                    if (listener != null) {
                        listener.onDisplayAd();
                    }
                }

                @Override
                public void onADClicked() {
                    // The deadline is now + clickLimitTime * 1000 ms. For example, 10 seconds
                    // gives now + 10000.
                    AppContext.putLong(CacheKeys.keyBuilder("gdt_click_limit_time").append(gdtBean.adSlotId).toString(), System.currentTimeMillis() + gdtBean.clickLimitTime * 1000);
                    if (listener != null) {
                        listener.onClickAd();
                    }
                }

                @Override
                public void onADLeftApplication() {

                }

                @Override
                public void onADClosed() {
                    // The close deadline uses closeLimitTime. Unlike the banner wrappers,
                    // onCloseAd here takes no close type.
                    AppContext.putLong(CacheKeys.keyBuilder("gdt_close_limit_time").append(gdtBean.adSlotId).toString(), System.currentTimeMillis() + gdtBean.closeLimitTime * 1000);
                    if (listener != null) {
                        listener.onCloseAd();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadAd() {
        if (interstitialAd != null) {
            interstitialAd.loadAD();
        }
    }

    public void showAd() {
            if (interstitialAd != null) {
                // Any SDK exception from show is printed rather than passed to the caller.
                try {
                    interstitialAd.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    }

    /**
     * Releases the SDK object but keeps the field set.
     */
    public void onDestroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }
}
