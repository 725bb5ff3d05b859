/*
 * Handle on one loaded native ad: the caller binds its title, description and image views by id,
 * reports impressions and clicks with the shown view, asks whether it is an app ad, and passes
 * close handling back through handleClose.
 */
package com.zendalia.fs.sdk.listener;

import android.view.View;

public interface HjNativeAdDataRef {
    /**
     * @return 返回当前广告的类型
     */
    int getType();

    /**
     * 绑定title
     */
    void bindingTitle(int viewId);

    /**
     * 绑定描述
     */
    void bindingDesc(int viewId);

    /**
     * 绑定多图
     */
    void bindingImg3(int[] viewIds);

    /**
     * 绑定大图
     */
    void bindingImgBig(int viewId);

    /**
     * 绑定小图
     */
    void bindingImgSmall(int viewId);

    /**
     * 记录曝光
     */
    void recordImpression(View v);

    /**
     * 记录点击
     */
    void handlerClick(View v);

    /**
     * @return 返回当前广告是否为应用类广告（true：应用类广告，false：普通广告）
     */
    boolean isApp();

    /**
     * 开发者回调关闭处理
     */
    void handleClose();
}
