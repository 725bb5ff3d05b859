/*
 * Native ads draw no view of their own, since createAdView returns null; results reach the caller
 * as NativeResponse objects through a NativeAdListener. requestAd keeps the listener and starts
 * the base request. nativeResponseSuccess posts the list to the main thread, and onAdError
 * forwards errors there and reports them to ErrorReporter. NativeResponse lets the app bind its
 * own views by id or through BindDataProxy callbacks.
 */
package com.zendalia.ssp.sdk.normal;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.core.error.ErrorReporter;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtil;
import com.zendalia.ssp.sdk.listener.NativeAdListener;
import com.zendalia.ssp.sdk.listener.NativeEventListener;

import java.util.List;

/**
 * @ 原生广告
 */
public final class NativeAd extends AbsNormalAd {

	/** 广告响应 */
	public interface NativeResponse {
		final public static int IMAGES = 1;
		/** 原生小图广告 */
		final public static int SMALL_IMAGE = 2;
		/** 原生大图广告 */
		final public static int BIG_IMAGE = 3;

		void bindingTitle(int viewId);

		void bindingSub_title(int viewId);

		void bindingSource(int viewId);

		/**
		 * Image view ids, in the same order as the image URLs.
		 */
		void bindingImgUrl(int... viewId);

		String getTitle();

		String getSubTitle();

		String getSource();

		int getType();

		int getW();

		int getH();

		/**
		 * The proxy receives the ad's data and returns the views that will show it; their ids
		 * become the bindings.
		 */
		void setImageBindDataProxy(BindDataProxy<View[], String[]> proxy);

		void setTitleBindDataProxy(BindDataProxy<View, String> proxy);

		void recordImpression(View view);

		void handleClick(View view);

		boolean isDownloadApp();

		void loadImage(View view, String url);

		void handleClose();
	}

	public static interface BindDataProxy<T, D> {
		T BindData(D data);
	}

	private NativeAdListener adListener;

	public NativeAd(Activity activity, String adSlotId) {
		super(activity, adSlotId, ConstantPool.AdType.NATIVE);
	}

	/**
	 * Stores the typed listener, then passes null to the base request; results come back through
	 * nativeResponseSuccess.
	 */
	public final void requestAd(NativeAdListener listener) {
		this.adListener = listener;
		super.requestAd(null);
	}

	@Override
	public final void setNativeEventListener(NativeEventListener l) {
		this.mEventListener = l;
	}

	@Override
	protected final AdView createAdView(Context context) {
		return null;
	}

	@Override
	protected final void onAdClose(int closeType) {
		Logger.warn(NativeAd.class.getSimpleName() + "   AdClose ，closeType ： " + closeType);
	}

	@Override
	public final void nativeResponseSuccess(final List<NativeResponse> nativeResponse) {

		SdkUtil.postToMain(new Runnable() {

			@Override
			public void run() {
				// A null or empty list becomes error -7 instead of onAdReach.
				if (nativeResponse != null && nativeResponse.size() > 0) {
					adListener.onAdReach(nativeResponse);
				} else {
					adListener.onAdError("广告返回为空", -7);
				}
			}
		});
	}

	@Override
	public final void onAdError(final String errorMsg, final int code) {
		SdkUtil.runOnMain(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
                    adListener.onAdError(errorMsg,code);
				}
			}
		});
		// Reported right away, while the listener call runs on the main thread.
		ErrorReporter.getInstance().reportError(mErrorInfo, code, errorMsg);
	}

}
