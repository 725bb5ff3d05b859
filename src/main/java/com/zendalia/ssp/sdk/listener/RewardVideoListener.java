/*
 * Callbacks for a reward video ad's load, show, click, playback end, close and video caching;
 * onError takes the code first, unlike AdListener.onAdError.
 */
package com.zendalia.ssp.sdk.listener;

public interface RewardVideoListener {

    void onError(int errCode, String errMsg);

    void onSuccess();

    /**
     * 广告展示
     */
    void onAdShow();

    /**
     * 广告点击
     */
    void onAdClick();

    /**
     * 视频播放完毕
     */
    void onPlayEnd();

    /**
     * 激励视频广告被关闭
     */
    void onAdClose();

    /**
     * 广告视频文件缓存成功
     */
    void onCacheSuccess();

    /**
     * 广告视频文件缓存失败
     */
    void onCacheFailed();
}
