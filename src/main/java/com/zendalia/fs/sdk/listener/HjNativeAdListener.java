package com.zendalia.fs.sdk.listener;

import java.util.List;

public interface HjNativeAdListener {
    /**
     * 广告请求成功
     */
    void onADLoaded(List<HjNativeAdDataRef> adDataList);

    /**
     * 广告请求失败
     *
     * @param reason    失败原因
     * @param errorCode 错误码
     */
    void onADError(String reason, int errorCode);
}
