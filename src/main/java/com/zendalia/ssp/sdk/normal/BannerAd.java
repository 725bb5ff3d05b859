/*
 * Banner ad that keeps refreshing itself while its view is on screen. refreshTask re-requests the
 * ad only if the view is attached; it is posted after a tracker completion, after certain load
 * errors and after some click states, and cancelled on detach and on other click states. Attaching
 * the view starts the first load through refreshAd, and closing the ad removes it.
 */
package com.zendalia.ssp.sdk.normal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;

import com.zendalia.ssp.base.core.ad.listener.ClickAdListener;
import com.zendalia.ssp.base.core.ad.listener.TrackerTaskListener;
import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.core.common.DeviceInfo;
import com.zendalia.ssp.base.core.error.ErrorReporter;
import com.zendalia.ssp.base.util.SdkUtil;
import com.zendalia.ssp.sdk.listener.AdListener;

public class BannerAd extends AbsNormalAd implements ClickAdListener {

    /**
     * check广告是否可见的消息
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            //判断AdView是否已经添加到窗口
            if (getAdView().isAttachToWindow()) {
                // A failure here is printed and swallowed, so no new request runs until something
                // posts this task again.
                try {
                    // The ready flag of a previous ad is cleared before the new request.
                    if (mAd != null) {
                        mAd.isReady = false;
                    }
                    requestAd(mAdParameter, mErrorInfo, BannerAd.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public BannerAd(Activity activity, String adSlotId) {
        super(activity, adSlotId, ConstantPool.AdType.BANNER);
        setTrackerTaskListener(new TrackerTaskListener() {
            @Override
            public void onComplete() {
                // The next refresh waits at least 10 s: a DeviceInfo.timeout of 3000 gives 10000
                // ms, one of 15000 gives 15000.
                SdkUtil.postToMainDelayed(refreshTask, Math.max(DeviceInfo.timeout, 10000L));
            }
        });
        setClickAdListener(this);
    }

    /**
     * 加载失败之后需要主动刷新
     */
    @Override
    public void onAdError(String errorMsg, int errorCode) {
        // For these five codes the listener is called directly on this thread, a retry is posted
        // after at least 60 s and the error is reported; AbsNormalAd.onAdError is skipped, so the
        // slot entry stays, while any other code takes the parent path.
        if (errorCode == 6 || errorCode == -1280 || errorCode == -2 || errorCode == -3 || errorCode == -4) {
            if (mAdListener != null) {
                mAdListener.onAdError(errorMsg, errorCode);
            }
            SdkUtil.postToMainDelayed(refreshTask, Math.max(DeviceInfo.timeout, 60000L));
            ErrorReporter.getInstance().reportError(mErrorInfo, errorCode, errorMsg);
        } else {
            super.onAdError(errorMsg, errorCode);
        }
    }

    @Override
    protected void onAdClose(int closeType) {
        // Any close type removes the banner.
        removeSelf();
    }

    public final class BannerAdView extends AdView {

        BannerAdView(Context context) {
            super(context);
        }

        @Override
        public final int[] getViewSize() {
            // Height is 16% of the first screen size, truncated: 1080 yields {1080, 172}.
            int[] screenSize = this.screenSizes;
            return new int[]{screenSize[0],
                    (int) (screenSize[0] * 0.16)};
        }

        @Override
        protected final void drawView(Canvas canvas) {
            drawText(canvas, getSmartSize(14), "广告", getSmartSize(4), Gravity.BOTTOM | Gravity.LEFT);
            drawCloseView(canvas, getSmartSize(30), null, getSmartSize(8));
            drawLogo(canvas, 1f);
        }

        @Override
        protected final void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Each attach starts a new load with isRefresh set.
            refreshAd();
        }

        @Override
        protected final void onDetachedFromWindow() {
            // Pending refreshes are removed before the parent drops the slot entry, so none fires
            // after detaching.
            SdkUtil.removeCallbacks(refreshTask);
            super.onDetachedFromWindow();
        }
    }

    /**
     * 根据点击状态暂停或恢复刷新
     */
    @Override
    public void onClickAdStateChang(int state) {
        // States 1 and 16 cancel any pending refresh; 2, 17 and 18 post one after 1 s; other
        // states change nothing.
        switch (state) {
            case 1:
            case 16:
                SdkUtil.removeCallbacks(refreshTask);
                break;
            case 2:
            case 17:
            case 18:
                SdkUtil.postToMainDelayed(refreshTask, 1000);
                break;
            default:
                break;
        }
    }

    @Override
    protected AdView createAdView(Context context) {
        return new BannerAdView(context);
    }
}
