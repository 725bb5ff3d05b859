/*
 * Receives a native ad request's result: a list of responses, or an error message and code.
 */
package com.zendalia.ssp.sdk.listener;

import com.zendalia.ssp.sdk.normal.NativeAd;

import java.util.List;

public interface NativeAdListener {

    void onAdReach(List<NativeAd.NativeResponse> nativeResponseList);

    void onAdError(String errorMsg, int errorCode);
}
