/*
 * Marker type with no members, implemented by both banner wrappers.
 */
package app.ads.listener;

public interface BannerAd {
}
