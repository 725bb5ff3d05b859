/*
 * Loads native ads for one slot and hands them to an HjNativeAdListener as lists of
 * HjNativeAdDataRef. The constructor reads the slot's stored configuration once into currentState
 * and the click and close limit times. loadData then reports a fixed error for states 2, 3 and 4,
 * or otherwise requests ads through the ssp AdManager. Click and close events from that request
 * store future timestamps, and these block later ssp requests for the slot until they pass.
 * setListener must be called before loadData, which otherwise only logs.
 */
package com.zendalia.fs.sdk;

import app.common.CacheKeys;
import lib.ads.core.sdk.NativeAdItem;
import com.zendalia.fs.sdk.listener.HjNativeAdDataRef;
import app.ad.bidding.AdSourceSelector;
import app.ad.bidding.AdSourceSelector.AdSourceConfig;
import app.ad.bidding.AdSourceSelector.GdtSourceConfig;
import app.ad.bidding.AdSourceSelector.WkSourceConfig;
import app.net.config.AppContext;
import app.util.FileUtils;
import app.util.Logger;

import android.app.Activity;
import android.util.Log;

import com.zendalia.fs.sdk.listener.HjNativeAdListener;
import com.zendalia.ssp.sdk.AdManager;
import com.zendalia.ssp.sdk.listener.NativeAdListener;
import com.zendalia.ssp.sdk.listener.NativeEventListener;
import com.zendalia.ssp.sdk.normal.NativeAd;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class HjNativeAd {

    private Activity mActivity;
    private HjNativeAdListener mHjNativeAdListener;
    private String adSlotId;
    /**
     * Both limits are in seconds and come from the first ordered source. They stay 0 when there is
     * no stored config, so clicks and closes then block nothing.
     */
    private int clickLimitTime;
    private int closeLimitTime;

    // 1、wk 2、gdt 3配置失败，4返回广告位关闭
    private int currentState;
    private NativeAd sspNativeAd;
    private NativeAD gdtNativeAD;
    /**
     * Passed to loadAD as the number of GDT ads to request.
     */
    private static int GDT_COUNT = 1;

    /**
     * On null arguments this returns with currentState 0. loadData handles 0 like state 1, and
     * loadSspAd then returns quietly because mActivity is null.
     */
    public HjNativeAd(Activity activity, String adSlotId) {
        if (activity == null || adSlotId == null){
            return;
        }
        this.adSlotId = adSlotId;
        this.mActivity = activity;

        // 检查配置以及获取对应channel
        if (FileUtils.isRequestAllowed()) {
            // With no stored config the ssp path is used, in state 1 with zero limits.
            AdSourceSelector selector = FileUtils.getAdInfo(adSlotId);
            if (selector == null){
                currentState = 1;
            } else {
                // 保存
                // Only the first source in order is used. An empty source list throws
                // IndexOutOfBoundsException here. The limits are in seconds.
                AdSourceConfig current = selector.orderSources().get(0);
                clickLimitTime = current.clickLimitTime;
                closeLimitTime = current.closeLimitTime;
                // State 2 does not load GDT: loadData reports it as a no-ad error with code -2.
                // Any other config type gives state 4, the slot-closed error.
                if (current instanceof GdtSourceConfig){
                    currentState = 2;
                } else if (current instanceof WkSourceConfig){
                    currentState = 1;
                } else {
                    currentState = 4;
                }
            }
        } else {
            currentState = 3;
        }
    }

    /**
     * Example: with closeLimitTime 60, a close at time T stores T + 60000 under
     * wk_close_limit_time followed by the slot id. The check at the top compares the current time
     * with the limit times looked up by that prefix and slot id.
     */
    private void loadSspAd(){
        if (mActivity == null){
            return;
        }

        Logger.error(CacheKeys.builder("HjNativeAdcurTime: ").append(System.currentTimeMillis())
        .append(" nextTime: ").append(AppContext.getLong(CacheKeys.builder("wk_close_limit_time").append(adSlotId).toString(), 0L)).toString());
        if (System.currentTimeMillis() < CacheKeys.getLimitTime(CacheKeys.builder("wk_click_limit_time"), adSlotId, 0L)
                || System.currentTimeMillis() < CacheKeys.getLimitTime(CacheKeys.builder("wk_close_limit_time"), adSlotId, 0L)) {
            if (mHjNativeAdListener != null){
                mHjNativeAdListener.onADError("暂无广告,请稍后重试",-1);

            }
            return;
        }
        // A new NativeAd is built for each request that passes the limit check.
        sspNativeAd = new NativeAd(mActivity, adSlotId);
        AdManager.reqNativeEventAd(sspNativeAd, new NativeAdListener() {
            @Override
            public void onAdReach(List<NativeAd.NativeResponse> nativeResponses) {
                List<HjNativeAdDataRef> nativeAdItems = new ArrayList<>();
                for(int i =0;i<nativeResponses.size();i++){
                    NativeAdItem nativeAdItem = new NativeAdItem();
                    NativeAd.NativeResponse nativeResponse = nativeResponses.get(i);
                    nativeAdItem.nativeResponse = nativeResponse;
                    nativeAdItems.add(nativeAdItem);
                }
                mHjNativeAdListener.onADLoaded(nativeAdItems);
            }

            @Override
            public void onAdError(String msg, final int code) {
                mHjNativeAdListener.onADError(msg,code);
            }
                },new NativeEventListener() {
            @Override
            public void onAdClose() {
                Logger.error(CacheKeys.builder("HjNativeAd :onAdClose closeLimitTime:").append(closeLimitTime * 1000).toString());
                // closeLimitTime * 1000 is computed as an int before it is added to the long time,
                // so limits above 2147483 seconds overflow.
                AppContext.putLong("wk_close_limit_time" + adSlotId, System.currentTimeMillis() + closeLimitTime * 1000);
            }

            @Override
            public void onAdClick() {
                Logger.error(CacheKeys.builder("HjNativeAd :onAdClick clickLimitTime:").append(clickLimitTime * 1000).toString());
                AppContext.putLong("wk_click_limit_time" + adSlotId, System.currentTimeMillis() + clickLimitTime * 1000);
            }
        });
    }

    /**
     * The GDT loader is built on the first call only, so later calls request nothing.
     */
    private void loadGdtAd(){
        if (gdtNativeAD == null && mActivity != null){
            gdtNativeAD = new NativeAD(mActivity,"GDT_APP_ID","GDT_NATIVE_POS_ID", new NativeAD.NativeAdListener(){

                @Override
                public void onADLoaded(List<NativeADDataRef> list) {
                    List<HjNativeAdDataRef> nativeAdItems = new ArrayList<>();
                    for (int i =0;i<list.size();i++){
                        NativeAdItem nativeAdItem = new NativeAdItem();
                        NativeADDataRef nativeADDataRef = list.get(i);
                        nativeAdItems.add(nativeAdItem);
                    }
                    mHjNativeAdListener.onADLoaded(nativeAdItems);
                }

                @Override
                public void onNoAD(AdError adError) {
                    // An empty GDT response is reported with code 7.
                    mHjNativeAdListener.onADError("广告返回为空",7);
                }

                @Override
                public void onADStatusChanged(NativeADDataRef nativeADDataRef) {

                }

                @Override
                public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
                    mHjNativeAdListener.onADError(adError.getErrorMsg(),adError.getErrorCode());
                }
            });
            gdtNativeAD.loadAD(GDT_COUNT);
        }
    }


    /**
     * Error codes are -1 for a failed setup (state 3), -2 for a GDT config (state 2) and -3 for a
     * closed slot (state 4).
     */
    public void loadData() {
        if (mHjNativeAdListener == null){
            Log.e("Exception","必须设置监听才可加载数据");
            return;
        }

        if (currentState == 3){
            mHjNativeAdListener.onADError("初始化失败",-1);
        }else if (currentState == 2){
            mHjNativeAdListener.onADError("无广告",-2);
        }else if (currentState ==4){
            mHjNativeAdListener.onADError("广告位关闭",-3);
        }
        else {
            loadSspAd();
        }
    }

    /**
     * Unlike HjInsertAd, null is accepted here, and it makes loadData log and return.
     */
    public void setListener(HjNativeAdListener adListener) {
        this.mHjNativeAdListener = adListener;
    }
}
