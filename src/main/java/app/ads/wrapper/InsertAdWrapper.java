/*
 * Wraps one SDK interstitial ad for a slot behind the app's InterstitialAd interface. The
 * constructor creates the SDK ad and a listener that forwards events to the InterstitialListener.
 * It records click and close deadlines in preferences like the other wrappers, except that every
 * close mode starts the close limit. loadAd() asks the SDK for a new ad only when none is ready
 * and otherwise reports readiness at once. onDestroy() clears and drops the SDK ad, after which
 * every method does nothing or returns false.
 */
package app.ads.wrapper;

import app.ad.bidding.AdSourceSelector.WkSourceConfig;
import app.ads.listener.InterstitialAd;
import app.ads.listener.InterstitialListener;
import app.net.config.AppContext;
import app.common.CacheKeys;
import app.util.Logger;

import android.app.Activity;

import com.zendalia.ssp.sdk.listener.AdListener;
import com.zendalia.ssp.sdk.normal.InsertAd;

public class InsertAdWrapper implements InterstitialAd {

    private InsertAd wkInsertAd;
    private InterstitialListener mAdListener ;

    public InsertAdWrapper(final Activity activity, final WkSourceConfig config, final InterstitialListener interstitialListener) {


        mAdListener = interstitialListener;
        // If creating the SDK ad throws, the exception is printed and wkInsertAd stays null, so
        // the wrapper behaves as if destroyed.
        try {
            if (wkInsertAd == null) {
                wkInsertAd = new InsertAd(activity, config.adSlotId);

                wkInsertAd.setHjAdListener(new AdListener() {
                    // 广告显示
                    @Override
                    public void onDisplayAd() {
                        if (interstitialListener != null) interstitialListener.onDisplayAd();
                    }

                    // 广告被点击
                    @Override
                    public void onClickAd(int clickType) {
                        AppContext.putLong(CacheKeys.keyBuilder("wk_click_limit_time").append(config.adSlotId).toString(),
                                System.currentTimeMillis() + config.clickLimitTime * 1000);
                        if (interstitialListener != null) interstitialListener.onClickAd();
                    }

                    @Override
                    public void onCloseAd(int mode) {
                        AppContext.putLong(CacheKeys.keyBuilder("wk_close_limit_time").append(config.adSlotId).toString(),
                                System.currentTimeMillis() + config.closeLimitTime * 1000);
                        if (interstitialListener != null) interstitialListener.onCloseAd();
                    }

                    @Override
                    public void onAdReady() {
                        if (interstitialListener != null){
                            // Load state 1 is sent before onAdReady, the same pair that loadAd()
                            // sends when an ad is already ready.
                            interstitialListener.onLoadState(1);
                            interstitialListener.onAdReady();
                        }
                    }

                    @Override
                    public void onAdError(String msg, int code) {
                        Logger.error("WkInsertAd onAdErrorCode:"+code);
                        if (interstitialListener != null) interstitialListener.onAdError(msg, code);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void loadAd() {
        if (wkInsertAd != null) {
            Logger.error("WkInsertAd:  loadAd");
            boolean ready = wkInsertAd.isAdReady();
            // A new load is skipped while an ad is ready; the app still gets the ready callbacks,
            // here synchronously instead of from the SDK.
            if (!ready) {
                Logger.error("WkInsertAd: not Ready need load");
                wkInsertAd.loadAd();
            } else {
                if(mAdListener != null){
                    Logger.error("WkInsertAd:  onAdReady");
                    mAdListener.onLoadState(1);
                    mAdListener.onAdReady();
                }
            }
        }
    }

    public void showAd() {
        if (wkInsertAd != null) {
            Logger.error("WkInsertAd wk ::  showAd");
            wkInsertAd.showAd();
        }
    }

    public boolean isReady() {
        return wkInsertAd != null ? wkInsertAd.isAdReady() : false;
    }

    public void onDestroy() {
        if (wkInsertAd != null) {
            // clearAd() runs before the reference is dropped, while the SDK ad can still be
            // reached.
            wkInsertAd.clearAd();
            wkInsertAd = null;
        }
    }

}
