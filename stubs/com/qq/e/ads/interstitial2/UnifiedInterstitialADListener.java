// GDT stand-in (the GDT ad SDK can't be had here): the events of a GDT unified interstitial.
package com.qq.e.ads.interstitial2;

import com.qq.e.ads.interstitial.InterstitialADListener;

public interface UnifiedInterstitialADListener extends InterstitialADListener {
}
