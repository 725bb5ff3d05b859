/*
 * Base class for the ad kinds. It holds the request parameters, error info and state, and hands
 * requesting, clicks, trackers and image loading to a provider created in the constructor. A
 * requested ad comes back through onAdReach, which renders it and then, on the main thread, puts
 * the renderer's view into the lazily made BaseAdView and marks the ad ready. When the state asks
 * for a refresh, it also shows the ad and starts the impression check. Native ads come back
 * through onNativeAdReach as response objects instead. The inner view measures itself to the
 * subclass's size, draws the close mark, and turns touches into clicks or a close.
 */
package com.zendalia.ssp.base.core.reward;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zendalia.ssp.base.core.ad.listener.AdRequestListener;
import com.zendalia.ssp.base.core.ad.listener.CanvasPainter;
import com.zendalia.ssp.base.core.ad.listener.ClickAdListener;
import com.zendalia.ssp.base.core.ad.listener.TrackerTaskListener;
import com.zendalia.ssp.base.core.ad.request.AdProvider;
import com.zendalia.ssp.base.core.ad.request.AdViewRenderer;
import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.core.error.ErrorInfo;
import com.zendalia.ssp.base.core.error.ErrorReporter;
import com.zendalia.ssp.base.core.request.json.AdRequest;
import com.zendalia.ssp.base.core.request.json.RequestParams;
import com.zendalia.ssp.base.dex.DexManager;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtil;
import com.zendalia.ssp.sdk.listener.NativeEventListener;
import com.zendalia.ssp.sdk.normal.NativeAd;
import com.zendalia.ssp.sdk.normal.NativeResponseImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：广告基类，请求广告，渲染并展示在 BaseAdView 中，处理点击、关闭和监测
 */
public abstract class BaseAd implements AdRequestListener, AdOperator {

	public AdProvider mAdController;
	protected RequestParams mAdParameter;
	protected ErrorInfo mErrorInfo;
	/**
	 * Shared by the ad and its view: the ready, refresh, closed and close-mark visibility flags.
	 */
	protected RewardState mAdState = new RewardState();
	protected AdRequest mAd;
	protected NativeEventListener mEventListener;
	private Context mContext;
	private BaseAdView mAdView;

	protected BaseAd(Context context, String appId, String packageName, String adSlotId,
					 ConstantPool.AdType adType) {
		mContext = context;
		mAdParameter = new RequestParams(appId, adSlotId, packageName, adType);
		mErrorInfo = new ErrorInfo();
		// The provider comes from DexManager for this context, and every request, click, tracker
		// and image call below goes through it.
		mAdController = DexManager.getInstance(context).createCore(context);
	}

	/**
	 * The view is made on first use; native ads have none.
	 */
	public BaseAdView getAdView() {
		if (mAdView == null) {
			mAdView = createAdView(mContext);
		}
		return mAdView;
	}

	protected abstract BaseAdView createAdView(Context context);

	protected void requestAd(int[] windowSizes) {
		// The size is stored on the parameters object itself, which the request then carries.
		mAdParameter.adSlotSize = windowSizes;
		requestAd(mAdParameter, mErrorInfo, this);
	}

	protected void requestAd(RequestParams params, ErrorInfo errorInfo, AdRequestListener listener) {
		mAdController.requestAd(params, errorInfo, listener);
	}

	public void setTrackerTaskListener(TrackerTaskListener listener) {
		mAdController.setTrackerTaskListener(listener);
	}

	public void setClickAdListener(ClickAdListener listener) {
		mAdController.setClickAdListener(listener);
	}

	public void setNativeEventListener(NativeEventListener listener) {
		mEventListener = listener;
	}

	public void nativeResponseSuccess(List<NativeAd.NativeResponse> nativeResponses) {
	}

	@Override
	public void onStart() {
		Logger.info("广告开始请求");
	}

	/**
	 * Arrives on a pool thread: the material is fetched here, the view is filled on the main
	 * thread.
	 */
	@Override
	public void onAdReach(final AdRequest ad) {
		final BaseAdView adView = getAdView();
		int[] size = adView.getViewSize();
		final AdViewRenderer renderer = mAdController.createRenderer(mContext, size[0], size[1]);
		// A failed render reports error -3 and stops, so no view is swapped in and the ad is never
		// marked ready.
		if (!renderer.renderAdView(ad)) {
			onAdError("广告素材加载失败", -3);
			return;
		}
		SdkUtil.runOnMain(new Runnable() {
			@Override
			public void run() {
				// Replaces any earlier ad's view with this one, filling the ad view.
				adView.removeAllViews();
				adView.addView(renderer.getView(), new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				// The view keeps the renderer for its drawing helpers and for showAdView, which
				// returns false while the renderer is null.
				adView.renderer = renderer;
				renderer.setDrawListener(new CanvasPainter() {
					@Override
					public void draw(Canvas canvas) {
						adView.drawView(canvas);
					}
				});
				// Checked after the view is attached; if the renderer is not ready, this reports
				// -4 and leaves mAd and the ready flag unchanged.
				if (!renderer.isReady()) {
					onAdError("广告渲染失败", -4);
					return;
				}
				// mAd is set only here, so clicks and impression checks ignore an ad until it has
				// rendered.
				mAd = ad;
				mAdState.adReady = true;
				onAdReady();
				if (mAdState.isRefresh) {
					// posted behind the ready report, so the listener hears ready before display
					SdkUtil.postToMain(new Runnable() {
						@Override
						public void run() {
							// Clearing the closed flag lets closeView run again for this newly
							// shown ad.
							mAdState.closed = false;
							// Records on the ad itself whether showing worked.
							mAd.isReady = adView.showAdView();
							checkView();
						}
					});
				}
			}
		});
	}

	@Override
	public void onNativeAdReach(List<AdRequest> ads) {
		List<NativeAd.NativeResponse> responses = new ArrayList<>();
		for (AdRequest ad : ads) {
			// Each native response gets this ad as its operator and whatever event listener is set
			// at this moment.
			responses.add(new NativeResponseImpl(ad, this, mEventListener));
		}
		nativeResponseSuccess(responses);
	}

	@Override
	public void onAdError(String errorMsg, int errorCode) {
		Logger.warn("广告错误 " + errorCode + " : " + errorMsg);
		// Errors from rendering above, and those the provider sends to this listener, are all
		// reported with this ad's error info.
		ErrorReporter.getInstance().reportError(mErrorInfo, errorCode, errorMsg);
	}

	/**
	 * Sends the impression once the shown view is mostly visible, checking again every 500 ms
	 * while it is attached but covered.
	 */
	public void checkView() {
		checkView(getAdView(), mAd);
	}

	@Override
	public void checkView(final View view, final AdRequest ad) {
		// There is nothing to check before an ad has rendered or without a view.
		if (view == null || ad == null) {
			return;
		}
		// a posted check runs once the view is attached and laid out
		view.post(new Runnable() {
			@Override
			public void run() {
				// The impression is tracker type 0. A hidden view that is detached stops
				// rechecking, so an ad removed while covered sends no impression.
				if (!SdkUtil.isMostlyHidden(view)) {
					reportTracker(ad, 0);
				} else if (view.isAttachedToWindow()) {
					// Reposts this same runnable. For example, a view covered for its first 1.2 s
					// is checked at 0, 500 and 1000 ms and reported at 1500 ms.
					view.postDelayed(this, 500);
				}
			}
		});
	}

	@Override
	public void clickAd(AdRequest ad) {
		mAdController.clickAd(ad);
	}

	@Override
	public void reportTracker(AdRequest ad, int trackType) {
		mAdController.reportTracker(ad, trackType);
	}

	@Override
	public void loadImage(View view, String url) {
		mAdController.loadImage(view, url);
	}

	/**
	 * Runs once per shown ad: the subclass cleans up, then the listener hears of it.
	 */
	public void closeView(int closeType) {
		// The closed flag makes repeat calls, such as a second tap on the close mark, do nothing.
		if (mAdState.closed) {
			return;
		}
		mAdState.closed = true;
		// Subclass cleanup runs before the onCloseAd hook.
		onAdClose(closeType);
		onCloseAd(closeType);
	}

	protected void removeSelf() {
		// Detaches the ad view from whatever parent holds it.
		SdkUtil.removeFromParent(mAdView);
	}

	protected void onAdViewShow() {
	}

	protected void onAdReady() {
	}

	protected void onCloseAd(int closeType) {
	}

	protected abstract void onAdClose(int closeType);

	/**
	 * 广告视图：承载渲染器的视图，绘制“广告”字样、关闭标记和 logo，把触摸变成点击或关闭
	 */
	public abstract class BaseAdView extends FrameLayout {
		protected int[] screenSizes;
		AdViewRenderer renderer;
		private RectF closeRect;
		private float downX;
		private float downY;

		protected BaseAdView(Context context) {
			super(context);
			// Screen size is read once, at construction, for subclasses that size their view from
			// it.
			screenSizes = SdkUtil.getScreenSize(context, true);
		}

		public abstract int[] getViewSize();

		protected abstract void drawView(Canvas canvas);

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int[] size = getViewSize();
			// Both dimensions are forced to exactly getViewSize, whatever the parent asks for.
			super.onMeasure(MeasureSpec.makeMeasureSpec(size[0], MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(size[1], MeasureSpec.EXACTLY));
		}

		protected void drawText(Canvas canvas, int textSize, String text, int margin, int gravity) {
			// Padding is a quarter of the text size; for example, size 24 pads by 6.
			renderer.drawTextRect(canvas, text, textSize, margin, textSize / 4, gravity, true);
		}

		/**
		 * Draws the close mark (text, "×" when null) at the top right; a touch inside its area
		 * closes the ad.
		 */
		protected void drawCloseView(Canvas canvas, int textSize, String text, int margin) {
			// Cleared on each draw, so a hidden mark stops catching touches.
			closeRect = null;
			if (mAdState.closeVisible) {
				closeRect = renderer.drawTextRect(canvas, text == null ? "×" : text, textSize, margin,
						textSize / 4, Gravity.TOP | Gravity.RIGHT, false);
			}
		}

		protected void drawLogo(Canvas canvas, float proportion) {
			renderer.drawFrame(canvas, proportion);
		}

		protected int getSmartSize(int dp) {
			// Converts dp to pixels, truncating; for example, 10 dp at density 2.75 gives 27.
			return (int) (dp * getResources().getDisplayMetrics().density);
		}

		public void setCloseBtnVisible(boolean visible) {
			mAdState.closeVisible = visible;
			if (renderer != null) {
				// Redraws so the mark appears or disappears; before rendering, only the flag
				// changes.
				renderer.getView().invalidate();
			}
		}

		public boolean isAttachToWindow() {
			return isAttachedToWindow();
		}

		/**
		 * Shows the rendered ad; false when there is none yet.
		 */
		public boolean showAdView() {
			if (renderer == null) {
				return false;
			}
			setVisibility(View.VISIBLE);
			onAdViewShow();
			return true;
		}

		protected void onClickAd(int clickType) {
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// The down point is kept so it can be reported with the click on release.
					downX = event.getX();
					downY = event.getY();
					// Consuming the down event is what lets this view receive the matching up
					// event.
					return true;
				case MotionEvent.ACTION_UP:
					// A release inside the close area closes with type 1 and does not count as a
					// click; the down position is not checked.
					if (closeRect != null && closeRect.contains(event.getX(), event.getY())) {
						closeView(1);
					} else if (mAd != null && !SdkUtil.isDoubleClick()) {
						mAd.downX = downX;
						mAd.downY = downY;
						mAd.upX = event.getX();
						mAd.upY = event.getY();
						mAd.adWidth = getWidth();
						// The down and up points and the view size travel on the ad to the
						// provider's click handling.
						mAd.adHeight = getHeight();
						clickAd(mAd);
						onClickAd(mAd.interactionType);
					}
					return true;
				default:
					// Moves and all other actions are consumed too, so touches never reach views
					// below.
					return true;
			}
		}
	}
}
