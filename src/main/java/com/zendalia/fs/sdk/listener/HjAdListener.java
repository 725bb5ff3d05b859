/*
 * Callbacks for an ad's display, click, close, readiness and failure.
 */
package com.zendalia.fs.sdk.listener;

public interface HjAdListener {
    void onDisplayAd();

    void onClickAd();

    void onCloseAd();

    void onAdReady();

    void onAdError(String reason, int errorCode);
}
