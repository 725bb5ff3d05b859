/*
 * Marker type with no members, implemented by both interstitial wrappers.
 */
package app.ads.listener;

public interface InterstitialAd {
}
