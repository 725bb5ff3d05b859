/*
 * Wraps the GDT SDK's BannerView so that its callbacks reach the app's BannerListener. The
 * constructor builds the view and attaches an anonymous SDK listener. Callers then use loadAd to
 * request an ad and getView to place the view, and the SDK drives the remaining callbacks. Close
 * and click events also store a per-slot cool-down deadline in AppContext, under the same key
 * prefixes that GdtRewardVideoAd.load reads before loading.
 */
package app.ads.gdt.ad;

import app.ads.listener.BannerAd;
import app.ads.listener.BannerListener;
import app.ad.bidding.AdSourceSelector;
import app.net.config.AppContext;
import app.util.Logger;
import app.common.CacheKeys;

import android.app.Activity;
import android.view.View;

import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;

public class GdtBannerAd implements BannerAd {

    private BannerView bannerView;

    public GdtBannerAd(Activity activity, AdSourceSelector.GdtSourceConfig gdtBean, BannerListener bannerListener) {
        // ADSize.BANNER fixes the format, and appId and adSlotId come from the selected GDT source
        // config.
        bannerView = new BannerView(activity, ADSize.BANNER, gdtBean.appId, gdtBean.adSlotId);
        bannerView.setADListener(new BannerADListener() {
            @Override
            public void onNoAD(AdError adError) {
                Logger.error("GdtBannerAd onNoAD: " + adError);

                if (bannerListener != null) {
                    // Only the error's message and code are forwarded, not the AdError object.
                    bannerListener.onAdError(adError.getErrorMsg(), adError.getErrorCode());
                }
            }

            @Override
            public void onADReceiv() {
                if (bannerListener != null) {
                    bannerListener.onAdReady();
                }
            }

            @Override
            public void onADExposure() {
                if (bannerListener != null) {
                    bannerListener.onDisplayAd();
                }
            }

            @Override
            public void onADClosed() {
                // Stores now plus closeLimitTime seconds in milliseconds under a key built from
                // the prefix and the slot id. For example, closeLimitTime 30 stores now + 30000.
                // The write happens even when no listener is set.
                AppContext.putLong(CacheKeys.keyBuilder("gdt_close_limit_time").append(gdtBean.adSlotId).toString(), System.currentTimeMillis() + gdtBean.closeLimitTime * 1000);
                if (bannerListener != null) {
                    // The close is always reported with close type 6.
                    bannerListener.onCloseAd(6);
                }
            }

            @Override
            public void onADClicked() {
                // Uses the same deadline scheme for clicks, based on clickLimitTime instead.
                AppContext.putLong(CacheKeys.keyBuilder("gdt_click_limit_time").append(gdtBean.adSlotId).toString(), System.currentTimeMillis() + gdtBean.clickLimitTime * 1000);
                if (bannerListener != null) {
                    bannerListener.onClickAd();
                }
            }

            // Leave-application and overlay events are not forwarded.
            @Override
            public void onADLeftApplication() {
            }

            @Override
            public void onADOpenOverlay() {
            }

            @Override
            public void onADCloseOverlay() {
            }
        });
    }

    public void setShowClose(boolean show) {
        if (bannerView != null) {
            bannerView.setShowClose(show);
        }
    }

    public void loadAd() {
        if (bannerView != null) {
            bannerView.loadAD();
        }
    }

    /**
     * Returns the SDK view itself for the caller to add to a layout; loadAd only fills it with
     * content.
     */
    public View getView() {
        if (bannerView != null) {
            return bannerView;
        }

        return null;
    }
}
