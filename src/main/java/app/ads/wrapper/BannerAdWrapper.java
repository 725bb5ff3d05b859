/*
 * Wraps one SDK banner ad for a slot and exposes it through the app's BannerAd interface. The
 * constructor installs an SDK listener that forwards each event to the optional BannerListener. On
 * a click, or on a close with a mode other than 3, it also stores a deadline of now plus the
 * configured limit in seconds, under a key built from the limit name and the slot id.
 */
package app.ads.wrapper;

import app.ad.bidding.AdSourceSelector.WkSourceConfig;
import app.ads.listener.BannerListener;
import app.net.config.AppContext;
import app.common.CacheKeys;
import app.util.Logger;

import android.app.Activity;
import android.view.View;

import com.zendalia.ssp.sdk.listener.AdListener;
import com.zendalia.ssp.sdk.normal.BannerAd;

public class BannerAdWrapper implements app.ads.listener.BannerAd {

    private BannerAd bannerAd;

    public BannerAdWrapper(final Activity activity, final WkSourceConfig config, final BannerListener bannerListener) {

        bannerAd = new BannerAd(activity, config.adSlotId);

        bannerAd.setHjAdListener(new AdListener() {

            @Override
            public void onDisplayAd() {
                if (bannerListener != null) bannerListener.onDisplayAd();
            }

            @Override
            public void onClickAd(int clickType) {
                // For clickLimitTime 10 the stored value is the current time plus 10000 ms, and it
                // is written before the app listener is told.
                AppContext.putLong(CacheKeys.keyBuilder("wk_click_limit_time").append(config.adSlotId).toString(),
                        System.currentTimeMillis() + config.clickLimitTime * 1000);
                if (bannerListener != null) bannerListener.onClickAd();
            }

            @Override
            public void onCloseAd(int mode) {
                // mode 3 closes without starting the close limit
                if (mode != 3) {
                    AppContext.putLong(CacheKeys.keyBuilder("wk_close_limit_time").append(config.adSlotId).toString(),
                            System.currentTimeMillis() + config.closeLimitTime * 1000);
                }
                if (bannerListener != null) bannerListener.onCloseAd(mode);

            }

            @Override
            public void onAdReady() {
                if (bannerListener != null) bannerListener.onAdReady();
            }

            @Override
            public void onAdError(String msg, int code) {
                Logger.error("WkBannerAd onNoAD msg: " + msg + "  code: " + code);
                if (bannerListener != null) bannerListener.onAdError(msg, code);
            }
        });
    }


    public void setCloseButtonVisible(boolean isVisible) {
        // Acts on the same SDK view that getView() returns.
        if(bannerAd != null) bannerAd.getAdView().setCloseBtnVisible(isVisible);
    }

    public View getView() {
        return bannerAd != null ? bannerAd.getAdView() : null;
    }
}
