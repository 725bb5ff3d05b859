// GDT stand-in (the GDT ad SDK can't be had here): a plain stand-in unified banner, the stand-in
// banner with the unified listener.
package com.qq.e.ads.banner2;

import android.app.Activity;

import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;

import java.util.Map;

/**
 * Builds a BANNER-size banner whose banner listener passes its events on to the given unified
 * listener, one method to the matching one.
 */
public class UnifiedBannerView extends BannerView {

    public UnifiedBannerView(Activity activity, String appId, String posId, final UnifiedBannerADListener listener,
                             Map<String, String> params) {
        super(activity, ADSize.BANNER, appId, posId);
        setADListener(new BannerADListener() {
            public void onNoAD(AdError adError) {
                listener.onNoAD(adError);
            }

            public void onADReceiv() {
                listener.onADReceive();
            }

            public void onADExposure() {
                listener.onADExposure();
            }

            public void onADClosed() {
                listener.onADClosed();
            }

            public void onADClicked() {
                listener.onADClicked();
            }

            public void onADLeftApplication() {
                listener.onADLeftApplication();
            }

            public void onADOpenOverlay() {
                listener.onADOpenOverlay();
            }

            public void onADCloseOverlay() {
                listener.onADCloseOverlay();
            }
        });
    }
}
