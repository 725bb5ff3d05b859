/*
 * Splash callbacks for display, click, close and failure, with no ready event.
 */
package com.zendalia.fs.sdk.listener;

public interface HjSpalshAdListener {
    void onDisplayAd();

    void onClickAd();

    void onCloseAd();

    void onAdError(String reason, int errorCode);
}
