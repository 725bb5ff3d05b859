/*
 * Adds a load-state callback to HjAdListener; the interstitial wrappers pass 2.
 */
package app.ads.listener;

import com.zendalia.fs.sdk.listener.HjAdListener;

public interface InterstitialListener extends HjAdListener {
    void onLoadState(int adFormCategory) ;
}
