/*
 * Rewarded video ad that requests through the controller inherited from RewardAd, and coordinates
 * with RewardVideoActivity through flags on the RewardVideoManager singleton.
 */
package com.zendalia.ssp.sdk.normal;

import android.content.Context;

import com.zendalia.ssp.base.core.ad.request.AdProvider;
import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.core.reward.RewardAd;
import com.zendalia.ssp.base.util.RewardVideoManager;
import com.zendalia.ssp.sdk.listener.RewardVideoListener;

public class RewardVideoAd extends RewardAd {
    public RewardVideoAd(Context context, String adid, RewardVideoListener listener) {
        super(context, adid, ConstantPool.AdType.REWARDVIDEO, listener);
    }

    public void loadAd() {
        AdProvider controller = mAdController;
        // Requests only when a controller exists and the manager's isReady flag is false;
        // otherwise the listener gets error 1025.
        if (controller != null && !RewardVideoManager.getInstance().isReady) {
            RewardVideoManager.getInstance().isShowing = false;
            // The listener is stored in the manager so that RewardVideoActivity can read it later.
            RewardVideoManager.getInstance().setListener(mRewardVideoListener);
            controller.requestAd(mAdParameter, mErrorInfo, this);
        } else {
            if (null != mRewardVideoListener) {
                mRewardVideoListener.onError(
                        1025,
                        "视频播放中,请关闭后再请求下一条.");
            }
        }
    }

    public boolean isReady() {
        // Returns the manager's isShowing flag, which loadAd resets to false before each request.
        return RewardVideoManager.getInstance().isShowing;
    }

    public void show() {
        showAd();
    }

}
