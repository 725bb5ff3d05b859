/*
 * Shows an interstitial ad view centered in an AlertDialog over the host Activity. loadAd must
 * have made the ad ready before showAd, which must run on the main thread. Showing marks the ad
 * not ready again, so each load allows one show. onAdViewShow places the AdView in the dialog at
 * 90% of the screen width with a 4:3 shape; closing dismisses the dialog and removes the view, and
 * any dismissal reports close type 2 through closeView.
 */
package com.zendalia.ssp.sdk.normal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.util.Logger;

public class InsertAd extends AbsNormalAd {

	private Activity mActivity;
	private AlertDialog dialog;

	public InsertAd(Activity activity, String adSlotId) {
		super(activity, adSlotId, ConstantPool.AdType.INSERT);
		mActivity = activity;
		dialog = new AlertDialog.Builder(mActivity).create();
		// Not cancelable until it is actually shown in onAdViewShow.
		dialog.setCancelable(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				Logger.info("InsertAd adDialog onDismiss ");
				closeView(2);
			}
		});
	}

	@Override
	protected AdView createAdView(Context context) {
		return new InsertAdView(context);
	}

	public void showAd() {
		// Off the main thread the call only logs and returns.
		if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
			if (mAdState.adReady) {
				this.mAdState.closed = false;
				mAd.isReady = getAdView().showAdView();
				checkView();
				// The ready flag is cleared after showing, so a second showAd without reloading
				// gets error -5.
				mAdState.adReady = false;
			} else {
				if (mAdListener != null) {
					mAdListener.onAdError("请先调用InsertAd.loadAd()", -5);
				}
			}
		} else{
			Logger.error("PLZ call InsertAd.showAd() in UI thread");
		}
	}

	@Override
	protected void onAdViewShow() {
		if (mActivity != null && !mActivity.isFinishing()) {

			// Shown before setContentView, and only while the Activity is still alive; the dialog
			// becomes cancelable once its content is in place.
			dialog.show();
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					getAdView().getViewSize()[0],
					getAdView().getViewSize()[1]);
			layoutParams.gravity = Gravity.CENTER;
			dialog.setContentView(getAdView(), layoutParams);
			dialog.setCancelable(true);
		}
		super.onAdViewShow();
	}

	@Override
	protected void onAdClose(int closeType) {
		try {
			if (dialog != null) {
				if (dialog.isShowing()) {
					Logger.info(" InsertAd  onAdClose  adDialog.dismiss()");
					dialog.dismiss();
				}
			}
			Logger.info(" InsertAd  onAdClose  removeSelf");
			// removeSelf runs whether or not the dialog was showing.
			removeSelf();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void clearAd() {
		// Clears only an ad that is loaded and not yet shown.
		if (isAdReady()) {
			removeSelf();
			mAdState.adReady = false;
		}
	}

	final class InsertAdView extends AdView {

		public InsertAdView(Context context) {
			super(context);

		}

		@Override
		public int[] getViewSize() {
			// For example, a 1080-pixel-wide screen gives 972 by 729.
			int screenWidth = screenSizes[0];
			int width = (int) (screenWidth * 0.9);
			int height = (int) (width * 0.75);
			return new int[] { width, height };
		}

		@Override
		protected void drawView(Canvas canvas) {
			// 文字渲染
			drawText(canvas, getSmartSize(18), "广告", getSmartSize(8),
					Gravity.TOP | Gravity.LEFT);

			// 按钮渲染
			// 关闭按钮
			drawCloseView(canvas, getSmartSize(36), null, getSmartSize(12));

			// Logo渲染
			drawLogo(canvas, 1.3f);
		}
	}

}
