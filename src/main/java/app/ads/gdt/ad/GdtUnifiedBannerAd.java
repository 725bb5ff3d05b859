/*
 * Bridges GDT banners to BannerListener like GdtBannerAd, but is built on UnifiedBannerView, which
 * takes its listener in the constructor instead of through a setter. Callbacks map onto
 * BannerListener the same way, including close type 6 and the per-slot click and close deadlines
 * written to AppContext. setShowClose leaves the view unchanged for this banner type.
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

import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

public class GdtUnifiedBannerAd implements BannerAd {

    private UnifiedBannerView bannerView;

    public GdtUnifiedBannerAd(Activity activity, AdSourceSelector.GdtSourceConfig gdtBean, BannerListener bannerListener) {
        // No size argument is given here, unlike the ADSize.BANNER used by GdtBannerAd.
        bannerView = new UnifiedBannerView(activity, gdtBean.appId, gdtBean.adSlotId, new UnifiedBannerADListener() {
            @Override
            public void onNoAD(AdError adError) {
                // The log tag reads GdtBannerAd, so log lines from the two banner classes look
                // alike.
                Logger.error("GdtBannerAd onNoAD: " + adError);
                if (bannerListener != null) {
                    bannerListener.onAdError(adError.getErrorMsg(), adError.getErrorCode());
                }
            }

            @Override
            public void onADReceive() {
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
                // Stores now + closeLimitTime * 1000 ms under the slot-specific close key. For
                // example, 20 seconds gives now + 20000.
                AppContext.putLong(CacheKeys.keyBuilder("gdt_close_limit_time").append(gdtBean.adSlotId).toString(), System.currentTimeMillis() + gdtBean.closeLimitTime * 1000);
                if (bannerListener != null) {
                    bannerListener.onCloseAd(6);
                }
            }

            @Override
            public void onADClicked() {
                // Stores the click deadline in the same way, using clickLimitTime.
                AppContext.putLong(CacheKeys.keyBuilder("gdt_click_limit_time").append(gdtBean.adSlotId).toString(), System.currentTimeMillis() + gdtBean.clickLimitTime * 1000);
                if (bannerListener != null) {
                    bannerListener.onClickAd();
                }
            }

            // Leave-application and overlay events are dropped.
            @Override
            public void onADLeftApplication() {
            }

            @Override
            public void onADOpenOverlay() {
            }

            @Override
            public void onADCloseOverlay() {
            }
        }, null);
    }

    /**
     * The flag is ignored; the method has no body.
     */
    public void setShowClose(boolean show) {
    }

    public void loadAd() {
        if (bannerView != null) {
            bannerView.loadAD();
        }
    }

    /**
     * Returns the SDK view for the caller to place in a layout.
     */
    public View getView() {
        if (bannerView != null) {
            return bannerView;
        }

        return null;
    }
}
