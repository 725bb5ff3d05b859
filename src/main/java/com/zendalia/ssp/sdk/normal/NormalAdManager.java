/*
 * Static entry points that check the SDK has been initialised, validate arguments, then create a
 * splash, insert or banner ad, attach the caller's listener and start it. checkInit runs before
 * any argument check, so calling any method here before initialisation throws no matter what is
 * passed. The two splash paths report bad arguments to the listener with code -1281; the insert
 * and banner paths only log. The banner path does not call refreshAd; it adds the ad view to the
 * activity's content.
 */
package com.zendalia.ssp.sdk.normal;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtil;
import com.zendalia.ssp.sdk.AdManager;
import com.zendalia.ssp.sdk.listener.AdListener;

/**
 * 常规广告管理类
 */
public final class NormalAdManager {
	
	/**	
	 * @param activity 	Activity上下文
	 * @param hjSplashAd 	开屏广告实例
	 * @param adListener 	开屏广告监听回调
	 */
	public static void showSplashAd(final Activity activity, SplashAd hjSplashAd,
	                                 AdListener adListener) {
		// Runs first, so an uninitialised SDK throws even when activity or hjSplashAd is null.
		checkInit();
		if (activity == null || hjSplashAd == null) {
			Logger.error("参数中有空参！");
			if (null != adListener) {
				adListener.onAdError("参数中有空参！", -1281);
			}
			return;
		}
		// The listener is attached before refreshAd so callbacks raised during the load reach it.
		hjSplashAd.setHjAdListener(adListener);
		hjSplashAd.refreshAd();
	}
	
	
	/**
	 * @param activity 			Activity上下文
	 * @param adId 			广告位id
	 * @param adListener 		开屏广播监听回调
	 */
	public static void showSplashAd(final Activity activity, Class hjPlaceholderPage,
	                                 String adId, AdListener adListener) {
		checkInit();
		if (activity == null || TextUtils.isEmpty(adId)) {
			Logger.error("参数中有空参！");
			if (null != adListener) {
				adListener.onAdError("参数中有空参！", -1281);
			}
			// Without a valid request, fall through to the placeholder page after a delay
			if (null != hjPlaceholderPage && null != activity) {
				// The intent is built now, but it is started 2000 ms later and only if the
				// activity is not finishing by then.
				final Intent intent = new Intent(activity, hjPlaceholderPage);
				SdkUtil.postToMainDelayed(new Runnable() {
					@Override
					public void run() {
						if (!activity.isFinishing()) {
							activity.startActivity(intent);
						}
					}
				}, 2000);
			}
			return;
		}
		// Unlike the overload above, this one builds the SplashAd itself from the placeholder page
		// class and the ad id.
		SplashAd adSplash = new SplashAd(activity, hjPlaceholderPage, adId);
		adSplash.setHjAdListener(adListener);
		adSplash.refreshAd();
	}
	
	public static void showInsertAdView(final Activity activity, String adId,
	                               AdListener hjAdListener) {
		checkInit();
		if (activity == null || TextUtils.isEmpty(adId)) {
			Logger.error("参数中有空参！");
			// Returns without calling hjAdListener, unlike the splash paths.
			return;
		}
		InsertAd insertAdRequest = new InsertAd(activity, adId);
		insertAdRequest.setHjAdListener(hjAdListener);
		insertAdRequest.refreshAd();
	}
	
	/**
	 * @param activity 		Activity上下文
	 * @param adId 		广告位id
	 * @param gravity 		广告在屏幕中的位置
	 * @param hjAdListener 	广告监听器
	 */
	public static void showBanner(final Activity activity, String adId, int gravity,
	                              AdListener hjAdListener) {
		checkInit();
		if (activity == null || TextUtils.isEmpty(adId)) {
			Logger.error("参数中有空参！");
			return;
		}
		BannerAd bannerAd = new BannerAd(activity, adId);
		bannerAd.setHjAdListener(hjAdListener);
		// The view wraps its content, and lp.gravity places it inside the content frame; for
		// example, Gravity.BOTTOM puts the banner at the bottom edge.
		AbsNormalAd.AdView adView = (AbsNormalAd.AdView) bannerAd.getAdView();
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = gravity;
		activity.addContentView(adView, lp);
	}
	
	/**
	 * Throws a RuntimeException, not a listener error, when AdManager reports that it is not
	 * initialised.
	 */
	private static void checkInit() {
		if (!AdManager.isAdInit()) {
			throw new RuntimeException("AdManager.init() not call");
		}
	}
}
