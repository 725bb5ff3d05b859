/*
 * Callbacks for a click on, or close of, a native ad.
 */
package com.zendalia.ssp.sdk.listener;

public interface NativeEventListener {

    void onAdClick();

    void onAdClose();
}
