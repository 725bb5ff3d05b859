/*
 * Base for rewarded video ads. The constructor checks its arguments, builds the RequestParams for
 * the slot and gets an AdProvider from DexManager. As an AdRequestListener it handles the load
 * result: onAdReach stores the ad in the RewardVideoManager singleton, reports success on the main
 * thread and either reports the video cache state or starts caching it. showAd then opens
 * RewardVideoActivity at most once, guarded by the singleton's isReady flag.
 */
package com.zendalia.ssp.base.core.reward;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.danikula.videocache.HttpProxyCacheServer;
import com.zendalia.ssp.base.core.ad.listener.AdRequestListener;
import com.zendalia.ssp.base.core.ad.request.AdProvider;
import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.core.common.DeviceInfo;
import com.zendalia.ssp.base.core.error.ErrorInfo;
import com.zendalia.ssp.base.core.request.json.AdRequest;
import com.zendalia.ssp.base.core.request.json.RequestParams;
import com.zendalia.ssp.base.dex.DexManager;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.RewardVideoManager;
import com.zendalia.ssp.base.util.SdkUtil;
import com.zendalia.ssp.sdk.AdManager;
import com.zendalia.ssp.sdk.listener.RewardVideoListener;
import com.zendalia.ssp.sdk.normal.RewardVideoActivity;

import java.util.List;

/**
 * 描述：激励类基类，向http发起请求并添加request打包参数
 */
public abstract class RewardAd implements AdRequestListener {

    public static final String TAG = "RewardAd";
    /**
     * Left null when the constructor returns early on bad arguments.
     */
    public AdProvider mAdController; //dex

    protected RewardVideoListener mRewardVideoListener;

    protected RequestParams mAdParameter;


    protected ErrorInfo mErrorInfo;

    private Context mContext;
    private AdRequest mAd;

    protected RewardAd(Context context, String adSlotId, ConstantPool.AdType adType,
                       RewardVideoListener listener) {
        boolean isCheckChannel = false;

        // On a null context or empty slot id the listener gets code 2 and the constructor returns,
        // leaving every field here null.
        if (context == null || TextUtils.isEmpty(adSlotId)) {
            isCheckChannel = true;
            // 监听返回
            if (listener != null) {
                listener.onError(2, "参数错误");
            }
        }

        if (isCheckChannel) {
            return;
        }

        this.mRewardVideoListener = listener;
        this.mContext = context;

        mAdParameter = new RequestParams(DeviceInfo.channel,
                adSlotId,
                DeviceInfo.getAppPackageName(),
                adType);
        // The ad slot size is taken from the screen size.
        mAdParameter.adSlotSize = SdkUtil.getScreenSize(true);
        mErrorInfo = new ErrorInfo();

        // 拉起 dex
        mAdController = DexManager.getInstance(mContext).createCore(context);
    }

    @Override
    public void onStart() {
        Logger.error("RewardAdonStart ");
    }

    @Override
    public void onAdError(String errMsg, int errorCode) {
        // Called directly on the calling thread, unlike onSuccess in onAdReach.
        mRewardVideoListener.onError(errorCode, errMsg);
        Logger.error("RewardAderrMsg : " + errMsg);
    }

    @Override
    public void onAdReach(AdRequest ad) {
        Logger.error("RewardAdonAdReach ");

        mAd = ad;
        // Stored in the singleton so code outside this instance can reach the ad; isShowing stays
        // true until showAd clears it.
        RewardVideoManager.getInstance().mAd = mAd;
        RewardVideoManager.getInstance().isShowing = true;
        // onSuccess is posted to the main thread, so it can arrive after the cache callbacks
        // below, which run directly.
        SdkUtil.postToMain(new Runnable() {
            @Override
            public void run() {
                mRewardVideoListener.onSuccess();
            }
        });
        // Only prefetch responses go through the video proxy cache; everything else reports
        // onCacheFailed.
        if (null != mAd.response && mAd.response.prefetch) {
            HttpProxyCacheServer proxy = AdManager.getProxy(mAd.response.videoUrl);
            String proxyUrl = proxy.getProxyUrl(mAd.response.videoUrl);
            if (!proxy.isCached(mAd.response.videoUrl)) {
                // Not yet cached: caching starts through the proxy URL, and no cache callback is
                // sent here.
                SdkUtil.cacheVideo(proxyUrl);
            } else {
                mRewardVideoListener.onCacheSuccess(); //激励视频缓存
                // Records that onCacheSuccess has already been sent for this ad.
                mAd.cacheReported = true;
            }
            // videoUrl is overwritten with the proxy URL only after the cache lookups, because those
            // lookups key on the original videoUrl.
            mAd.response.videoUrl = proxyUrl;

            Logger.error("RewardAdproxyUrl: "+ mAd.response.videoUrl);
        } else {
            mRewardVideoListener.onCacheFailed(); //激励视频缓存
        }


    }

    /**
     * Results with several ads are ignored.
     */
    @Override
    public void onNativeAdReach(List<AdRequest> ads) {

    }

    public void showAd() {
        // Runs only once an ad has arrived and isReady is still false; isReady is set true below,
        // so repeated calls open no second activity.
        if (null != mAd && !RewardVideoManager.getInstance().isReady) {
            Intent intent = new Intent(mContext, RewardVideoActivity.class);
            // Needed because the activity is started from the application context, not from an
            // Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.getApplicationContext().startActivity(intent);
            RewardVideoManager.getInstance().isReady = true;
            RewardVideoManager.getInstance().isShowing = false;
        }
    }

}
