/*
 * Callbacks a normal ad reports to the host app: ready, load error, display, click and close, with
 * type codes.
 */
package com.zendalia.ssp.sdk.listener;

public interface AdListener {

    /**
     * 广告拿到对象后回调
     */
    void onAdReady();

    /**
     * ad 加载失败
     */
    void onAdError(String errorMsg, int errorCode);

    /**
     * 广告展示
     */
    void onDisplayAd();

    /**
     * 广告点击
     */
    void onClickAd(int clickType);

    /**
     * 广告关闭
     */
    void onCloseAd(int closeType);

}
