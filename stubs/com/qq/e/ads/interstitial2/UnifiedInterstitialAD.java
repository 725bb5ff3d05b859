// GDT stand-in (the GDT ad SDK can't be had here): a plain stand-in unified interstitial, the
// stand-in interstitial with its listener given at once.
package com.qq.e.ads.interstitial2;

import android.app.Activity;

import com.qq.e.ads.interstitial.InterstitialAD;

import java.util.Map;

public class UnifiedInterstitialAD extends InterstitialAD {

    public UnifiedInterstitialAD(Activity activity, String appId, String posId, UnifiedInterstitialADListener listener,
                                 Map<String, String> params) {
        super(activity, appId, posId);
        setADListener(listener);
    }
}
