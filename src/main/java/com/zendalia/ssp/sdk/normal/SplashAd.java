/*
 * Splash ad that covers the host activity and, once it ends, opens a given placeholder activity.
 * The ad view is added full screen to the activity's content when shown, unless the activity is
 * finishing. Closing removes the ad and opens the placeholder; an error is first handled by the
 * base class and then also opens the placeholder. The placeholder is started on the main thread,
 * only if a class was given and the activity is not finishing.
 */
package com.zendalia.ssp.sdk.normal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.util.SdkUtil;

/**
 * Splash ad shown full screen over the activity. When it is closed or fails, the placeholder page
 * is opened.
 */
public class SplashAd extends AbsNormalAd {

	private Activity mActivity;
	private Class mPlaceholderPage;

	public SplashAd(Activity activity, Class placeholderPage, String adSlotId) {
		super(activity, adSlotId, ConstantPool.AdType.SPLASH);
		mActivity = activity;
		mPlaceholderPage = placeholderPage;
	}

	@Override
	protected AdView createAdView(Context context) {
		return new SplashAdView(context);
	}

	@Override
	protected void onAdViewShow() {
		if (!mActivity.isFinishing()) {
			// Skipped while the activity is finishing, but the base class is still notified.
			mActivity.addContentView(getAdView(), new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		super.onAdViewShow();
	}

	@Override
	protected void onAdClose(int closeType) {
		// closeType is not used; every kind of close removes the ad and opens the placeholder.
		removeSelf();
		openPlaceholderPage();
	}

	@Override
	public void onAdError(String errorMsg, int errorCode) {
		super.onAdError(errorMsg, errorCode);
		openPlaceholderPage();
	}

	private void openPlaceholderPage() {
		SdkUtil.runOnMain(new Runnable() {
			@Override
			public void run() {
				// Checked when the posted task runs, not when it is posted, so an activity that
				// finished in between is left alone.
				if (mPlaceholderPage != null && !mActivity.isFinishing()) {
					mActivity.startActivity(new Intent(mActivity, mPlaceholderPage));
				}
			}
		});
	}

	final class SplashAdView extends AdView {

		SplashAdView(Context context) {
			super(context);
		}

		@Override
		public int[] getViewSize() {
			// The view always takes the full screen size.
			return screenSizes;
		}

		@Override
		protected void drawView(Canvas canvas) {
			// Draws the label at bottom left, then the close view, then the logo.
			drawText(canvas, getSmartSize(18), "广告", getSmartSize(8), Gravity.BOTTOM | Gravity.LEFT);
			drawCloseView(canvas, getSmartSize(36), null, getSmartSize(12));
			drawLogo(canvas, 1.3f);
		}
	}
}
