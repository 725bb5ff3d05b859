/*
 * Shared base for the normal ad types: it turns BaseAd callbacks into AdListener calls and keeps a
 * static, process-wide map from each instance's hashCode to its slot id. requestAd adds the entry
 * for any type other than NATIVE, and removeSelf, onAdError and view detachment remove it.
 * Subclasses supply the AdView, and loadAd and refreshAd both size their request from that view.
 */
package com.zendalia.ssp.sdk.normal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseArray;

import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.core.reward.BaseAd;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtil;
import com.zendalia.ssp.sdk.listener.AdListener;

public abstract class AbsNormalAd extends BaseAd {
    /**
     * Shared by all instances; a repeated slot id is only logged in requestAd, never refused.
     */
    private static SparseArray<String> adSlotIds = new SparseArray<>();
    AdListener mAdListener;

    AbsNormalAd(Context context, String adSlotId, ConstantPool.AdType adType) {
        super(context, "", "", adSlotId, adType);
    }

    /**
     * A null listener is ignored, so a listener once set cannot be cleared here.
     */
    public void setHjAdListener(AdListener adListener) {
        if (adListener != null) {
            this.mAdListener = adListener;
        }
    }

    @Override
    protected void removeSelf() {
        super.removeSelf();
        adSlotIds.remove(hashCode());
    }

    /**
     * 用于自动重新发起的广告请求
     */
    void refreshAd() {
        // The only difference from loadAd is this flag being true.
        mAdState.isRefresh = true;
        requestAd(getAdView().getViewSize());
    }

    public void loadAd() {// 广告请求
        mAdState.isRefresh = false;
        requestAd(getAdView().getViewSize());
    }

    @Override
    protected void onAdViewShow() {
        Logger.info("start call onDisplayAd() " + Logger.formatTime(System.currentTimeMillis()));
        Logger.debug("广告展示");
        if (mAdListener != null) {
            mAdListener.onDisplayAd();
        }
    }

    @Override
    protected void onAdReady() {
        // 广告拿到之后回调
        if (mAdListener == null) return;
        // The listener is checked on the calling thread but read again on the main thread when the
        // posted task runs.
        SdkUtil.postToMain(new Runnable() {
            @Override
            public void run() {
                mAdListener.onAdReady();
            }
        });
    }

    @Override
    protected void onCloseAd(int closeType) {
        // Close type 4 is never passed on to the listener.
        if (mAdListener != null && closeType != 4) {
            mAdListener.onCloseAd(closeType);
        }
    }

    public boolean isAdReady() {
        return mAdState.adReady;
    }

    @Override
    protected void requestAd(int[] windowSizes) {
        // Checked before this instance's own entry is added, so it finds other instances using the
        // same slot id.
        if (adSlotIds.indexOfValue(mAdParameter.adSlotId) != -1) {
            Logger.debug("一个adSlotId 只支持一个广告位");
        }
        if (mAdParameter.config != ConstantPool.AdType.NATIVE) {
            // 固定广告只能使用一个
            adSlotIds.put(hashCode(), mAdParameter.adSlotId);
        }
        super.requestAd(windowSizes);
    }

    @Override
    public void onAdError(final String errorMsg, final int errorCode) {
        // The slot entry is dropped first, then the listener is notified on the main thread, then
        // BaseAd handles the error.
        adSlotIds.remove(hashCode());
        SdkUtil.runOnMain(new Runnable() {
            @Override
            public final void run() {
                AdListener listener = mAdListener;
                if (listener != null) {
                    listener.onAdError(errorMsg, errorCode);
                }
            }
        });
        super.onAdError(errorMsg, errorCode);
    }

    abstract class AdView extends BaseAd.BaseAdView {

        @SuppressLint("ClickableViewAccessibility")
        protected AdView(Context context) {
            super(context);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Detaching the view also frees this instance's slot entry.
            adSlotIds.remove(AbsNormalAd.this.hashCode());
        }

        @Override
        protected void onClickAd(int clickType) {
            // 广告点击
            if (mAdListener != null) {
                mAdListener.onClickAd(clickType);
            }
        }
    }
}
