/*
 * Adapts the GDT SDK's UnifiedInterstitialAD to InterstitialListener, mirroring GdtInterstitialAd.
 * The listener is passed straight to the SDK constructor inside a try block. If the SDK
 * constructor throws, the field stays null, and the null checks make loadAd, showAd and onDestroy
 * no-ops. The order of use is: construct, loadAd, wait for onAdReady, showAd, then onDestroy.
 * Click and close events also write per-slot cool-down deadlines into AppContext, which
 * GdtRewardVideoAd.load checks under the same key prefixes.
 */
package app.ads.gdt.ad;

import app.ads.listener.InterstitialAd;
import app.ads.listener.InterstitialListener;
import app.ad.bidding.AdSourceSelector;
import app.net.config.AppContext;
import app.common.CacheKeys;

import android.app.Activity;

import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

public class GdtUnifiedInterstitialAd implements InterstitialAd {

    private UnifiedInterstitialAD interstitialAd;

    public GdtUnifiedInterstitialAd(Activity activity, AdSourceSelector.GdtSourceConfig gdtBean, InterstitialListener listener) {
        try {
            interstitialAd = new UnifiedInterstitialAD(activity, gdtBean.appId,gdtBean.adSlotId, new UnifiedInterstitialADListener(){
                @Override
                public void onADReceive() {
                    if (listener != null) {
                        // Load state 2 is reported before onAdReady.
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

                // Open and leave-application events are ignored; exposure is the display signal.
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
                    // The deadline is now + clickLimitTime * 1000 ms. For example, 15 seconds
                    // gives now + 15000.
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
                    // The close deadline uses closeLimitTime, and onCloseAd takes no close type
                    // here.
                    AppContext.putLong(CacheKeys.keyBuilder("gdt_close_limit_time").append(gdtBean.adSlotId).toString(), System.currentTimeMillis() + gdtBean.closeLimitTime * 1000);
                    if (listener != null) {
                        listener.onCloseAd();
                    }
                }
            }, null);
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
                // A failed show is printed rather than thrown to the caller.
                try {
                    interstitialAd.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    }

    public void onDestroy() {
        if (interstitialAd != null) {
            // Closes the ad before destroying it, so a still-open interstitial is dismissed first.
            interstitialAd.close();
            interstitialAd.destroy();
        }
    }
}
