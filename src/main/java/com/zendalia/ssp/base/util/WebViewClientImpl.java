package com.zendalia.ssp.base.util;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zendalia.ssp.base.core.ad.listener.TrackerTaskListener;
import com.zendalia.ssp.base.core.track.TrackManager;
import com.zendalia.ssp.base.core.request.json.AdRequest;

final class WebViewClientImpl extends WebViewClient {
    private AdRequest adInfo;

    WebViewClientImpl(WebViewHelper helper, AdRequest adInfo) {
        this.adInfo = adInfo;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.error("fza " + "RewardVideo: shouldOverrideUrlLoading" + url);
        if (null != adInfo && adInfo.interactionType == 1 && !adInfo.clickReported) {
            if (adInfo.getTrackingUrls(1).size() > 0) {
                TrackManager.getInstance().sendTracksWithCallback(1,
                        new TrackerTaskListener() {
                            @Override
                            public void onComplete() {

                            }
                        }, adInfo.getTrackingUrls(1));
            }

            adInfo.urlsByType.remove(1);
        }

        return super.shouldOverrideUrlLoading(view, url);
    }
}
