package com.zendalia.fs.sdk.listener;

public interface HjVideolistener {
    /**
     * 广告加载成功
     */
    void onSuccess();

    /**
     * 广告展示
     */
    void onAdShow();

    /**
     * 广告关闭
     */
    void onAdClose();

    /**
     * 广告点击
     */
    void onAdClick();

    /**
     * 广告失败
     *
     * @param message 失败消息
     */
    void onAdFailed(String message);

    /**
     * 广告加载失败
     */
    void onFail();

    /**
     * 广告播放完毕
     */
    void onPlayEnd();

}
