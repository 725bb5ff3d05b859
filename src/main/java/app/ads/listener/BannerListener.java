/*
 * Callbacks that the banner wrappers forward GDT banner events to.
 */
package app.ads.listener;

public interface BannerListener  {
    void onDisplayAd();

    void onClickAd();

    void onCloseAd(int closeType);

    void onAdReady();

    void onAdError(String message, int code);
}
