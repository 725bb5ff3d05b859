/*
 * WebViewClient for ad pages. On every navigation the page attempts, it sends the request's type 1
 * tracking URLs when interactionType is 1 and clickReported is false. It then drops that entry and
 * lets the WebView load the URL as usual.
 */
package com.zendalia.ssp.base.util;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zendalia.ssp.base.core.ad.listener.TrackerTaskListener;
import com.zendalia.ssp.base.core.track.TrackManager;
import com.zendalia.ssp.base.core.request.json.AdRequest;

final class WebViewClientImpl extends WebViewClient {
    private AdRequest adRequest;

    WebViewClientImpl(WebViewHelper helper, AdRequest adRequest) {
        this.adRequest = adRequest;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.error("fza " + "RewardVideo: shouldOverrideUrlLoading" + url);
        if (null != adRequest && adRequest.interactionType == 1 && !adRequest.clickReported) {
            if (adRequest.getTrackingUrls(1).size() > 0) {
                TrackManager.sendTracksWithCallback(1,
                        new TrackerTaskListener() {
                            @Override
                            public void onComplete() {

                            }
                        }, adRequest.getTrackingUrls(1));
            }

            // Removes the type 1 entry from urlsByType whenever the outer condition holds, even if
            // no URLs were sent.
            adRequest.urlsByType.remove(1);
        }

        // Returns the default result, so the WebView still handles the URL itself.
        return super.shouldOverrideUrlLoading(view, url);
    }
}
