/*
 * Callbacks GdtRewardVideoAd uses to report load, show, click, close, completion and failure.
 */
package app.ads.listener;

public interface VideoListener {

    void onLoad(int adFormCategory);
    void onFail();

    void onAdShow();

    void onAdClose();

    void onAdClick();

    void onAdFailed(String message);

    void onPlayEnd();

}
