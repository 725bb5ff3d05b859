/*
 * Serves one interstitial ad slot from up to two ad sources, an InsertAdWrapper and a
 * GdtInterstitialAd, picked from the slot's stored configuration. The constructor sets a numeric
 * currentState, and loadAd later acts on it. Both source objects report through one shared
 * proxyListener. That listener clears the loading flag, records the loaded channel and passes
 * events on to the caller's HjAdListener. With two sources, an error from the first source starts
 * one attempt on the second source per loadAd call. Callers set the listener, call loadAd, call
 * show once onLoadState has reported a channel, and call destroy to release both sources.
 */
package com.zendalia.fs.sdk;

import app.common.CacheKeys;
import app.ad.bidding.AdSourceSelector;
import app.ad.bidding.AdSourceSelector.GdtSourceConfig;
import app.ad.bidding.AdSourceSelector.WkSourceConfig;
import app.ads.gdt.ad.GdtInterstitialAd;
import app.ads.listener.InterstitialListener;
import app.ads.wrapper.InsertAdWrapper;
import app.util.FileUtils;
import app.util.Logger;

import android.app.Activity;

import com.zendalia.fs.sdk.listener.HjAdListener;

import java.util.ArrayList;

public class HjInsertAd {


    private static final String TAG = "HjInsertAdInner";

    // 1、wk 2、gdt
    private int currentState = -1;

    /**
     * Each source object is created at most once by its init method and released by destroy. Null
     * means that source is not set up for this slot, and the load and show helpers then skip it.
     */
    private GdtInterstitialAd gdtInsertAd;
    private InsertAdWrapper wkInsertAd;

    /**
     * Allows one fallback to the other source per loadAd. loadAd sets it to true, and
     * onFailCheckNext clears it before trying the second source, so a failure of the second source
     * goes to the caller and does not bounce back.
     */
    private boolean fallbackAllowed = true;

    private HjAdListener mAdListener;

    //加载中
    private boolean loading;

    /**
     * Holds the last value passed to onLoadState. It stays 0 until a source reports, and show does
     * nothing unless it is 1 or 2.
     */
    private int successChannel;
    /**
     * Both configs are kept for their adSlotId, which keys the click and close limit times checked
     * before each load.
     */
    private WkSourceConfig mWkBean;
    private GdtSourceConfig mGdtBean;

    /**
     * On null arguments this returns at once, leaving currentState at -1, which matches no case in
     * loadAd. Calling destroy releases any existing source objects before new ones are set up.
     */
    public HjInsertAd(Activity activity, String adSlotId) {
        if (null == activity || null == adSlotId) {
            return;
        }

        destroy();
        // State 3 makes loadAd report a configuration error to the listener instead of loading.
        if (!FileUtils.isRequestAllowed()) {
            currentState = 3;
            return;
        }

        // With no stored config for the slot, a WkSourceConfig holding only the slot id is used,
        // in single-source state 1.
        AdSourceSelector currentAd = FileUtils.getAdInfo(adSlotId);
        if (currentAd == null) {
            // 本地没有数据
            currentState = 1;
            mWkBean = new WkSourceConfig();
            mWkBean.adSlotId = adSlotId;
            initWkInsert(activity, mWkBean);
            return;
        }

        // orderSources decides which source is tried first. Only lists of 0, 1 or 2 entries are
        // handled, so a longer list leaves currentState at -1.
        ArrayList<AdSourceSelector.AdSourceConfig> sources = currentAd.orderSources();
        final int execCount = sources.size();
        if (execCount == 0) {
            // 0个渠道  加载时提示联系客服
            currentState = 3;
        } else if (execCount == 1) {
            // 1个渠道
            initOne(activity, sources);
        } else if (execCount == 2) {
            // 2个渠道
            initTwo(activity, sources);
        }
    }

    /**
     * currentState records the order: 12 means the sourceType 1 entry (cast to WkSourceConfig)
     * comes first and GDT second, and 21 means the reverse. Index 1 is always cast to the other
     * config type. Example: with types [1, 2], the state is 12, so loadAd calls loadWk, and a wk
     * error moves on to loadGdt.
     */
    private void initTwo(Activity activity, ArrayList<AdSourceSelector.AdSourceConfig> sources) {

        AdSourceSelector.AdSourceConfig current = sources.get(0);
        if (current.sourceType == 1) {
            currentState = 12;
            initWkInsert(activity, sources.get(0));
            initGdtInsert(activity, sources.get(1));

        } else {
            currentState = 21;
            initWkInsert(activity, sources.get(1));
            initGdtInsert(activity, sources.get(0));
        }

        CacheKeys.log(CacheKeys.builder("HjInsertAdInner initTwo channel: ")
                .append(sources.get(0).sourceType).append("  currentState:"), currentState);
    }

    /**
     * Any sourceType other than 1 is handled as GDT in state 2.
     */
    private void initOne(Activity activity, ArrayList<AdSourceSelector.AdSourceConfig> sources) {
        Logger.error(CacheKeys.builder("HjInsertAdInner initOne channel: ").append(sources.get(0).sourceType).toString());
        AdSourceSelector.AdSourceConfig current = sources.get(0);
        if (current.sourceType == 1) {
            currentState = 1;
            initWkInsert(activity, sources.get(0));
        } else {
            currentState = 2;
            initGdtInsert(activity, sources.get(0));
        }
    }

    /**
     * Only the first call creates the wrapper, and later calls keep it and leave mWkBean as it
     * was. The cast throws ClassCastException if config is not a WkSourceConfig.
     */
    private void initWkInsert(Activity activity, AdSourceSelector.AdSourceConfig config) {
        if (wkInsertAd == null) {
            mWkBean = (WkSourceConfig) config;
            wkInsertAd = new InsertAdWrapper(activity, mWkBean, proxyListener);
        }
    }

    private void initGdtInsert(Activity activity, AdSourceSelector.AdSourceConfig config) {
        if (gdtInsertAd == null) {
            mGdtBean = (GdtSourceConfig) config;
            gdtInsertAd = new GdtInterstitialAd(activity, mGdtBean, proxyListener);
        }
    }

    /**
     * Does nothing when no GDT source is set up.
     */
    private void showGdt() {
        if (gdtInsertAd != null) {
            gdtInsertAd.showAd();
        }
    }

    /**
     * Refuses to load while either stored GDT limit time for the slot is still in the future. The
     * refusal goes through proxyListener.onAdError, so in two-source states a blocked source
     * counts as a failure and can fall back. Example: if the close limit is now + 30000 ms, loads
     * are refused for 30 seconds.
     */
    private void loadGdt() {
        if (gdtInsertAd != null) {
            Logger.error("HjInsertAdInner" + "loadGdt:");
            if (mGdtBean != null) {
                // A missing key defaults to 0L, which is always in the past, so a slot with no
                // recorded click or close is never blocked.
                if (System.currentTimeMillis() < CacheKeys.getLimitTime(CacheKeys.builder("gdt_click_limit_time"), mGdtBean.adSlotId, 0L)
                        || System.currentTimeMillis() < CacheKeys.getLimitTime(CacheKeys.builder("gdt_close_limit_time"), mGdtBean.adSlotId, 0L)) {
                    proxyListener.onAdError("暂无广告,请稍后重试", -1);
                    Logger.error(TAG + " loadGdt: " + "暂无广告,请稍后重试");
                    return;
                }
            }

            gdtInsertAd.loadAd();
        }
    }

    /**
     * Same guard as loadGdt, using the wk_ click and close limit keys.
     */
    private void loadWk() {
        if (wkInsertAd != null) {
            Logger.error("HjInsertAdInner" + " loadWk:");
            if (mWkBean != null) {
                if (System.currentTimeMillis() < CacheKeys.getLimitTime(CacheKeys.builder("wk_click_limit_time"), mWkBean.adSlotId, 0L)
                        || System.currentTimeMillis() < CacheKeys.getLimitTime(CacheKeys.builder("wk_close_limit_time"), mWkBean.adSlotId, 0L)) {
                    proxyListener.onAdError("暂无广告,请稍后重试", -1);
                    Logger.error(TAG + " loadWk: " + "暂无广告,请稍后重试");
                    return;
                }
            }
            wkInsertAd.loadAd();
        }
    }

    /**
     * Returns true when the other source was asked to load, and the caller's error callback is
     * then held back. Any state other than 12 is handled as 21. Trace for 12: wk errors,
     * fallbackAllowed becomes false and loadGdt runs. If GDT also errors, the nested call returns
     * false, so exactly one error reaches mAdListener.
     */
    private boolean onFailCheckNext(int state) {
        boolean next = false;
        if (fallbackAllowed) {
            fallbackAllowed = false;
            if (state == 12) {
                Logger.error(TAG + ":" + "wk onFail go gdt " + "  state:12");
                if (gdtInsertAd != null) {
                    next = true;
                    loadGdt();
                }
            } else {
                Logger.error(TAG + ":" + "gdt onFail go wk " + "  state:21");
                if (wkInsertAd != null) {
                    next = true;
                    loadWk();
                }
            }
        }
        return next;
    }

    /**
     * Both source objects share this listener, so only onLoadState shows which channel acted. Each
     * callback clears loading so that the next loadAd can go ahead.
     */
    private InterstitialListener proxyListener = new InterstitialListener() {
        @Override
        public void onDisplayAd() {
            CacheKeys.log(CacheKeys.builder("HjInsertAdInner onDisplayAd state: "), currentState);
            loading = false;
            if (mAdListener != null) {
                mAdListener.onDisplayAd();
            }
        }

        @Override
        public void onClickAd() {
            loading = false;
            CacheKeys.log(CacheKeys.builder("HjInsertAdInner onClickAd state: "), currentState);
            if (mAdListener != null) {
                mAdListener.onClickAd();
            }
        }

        @Override
        public void onCloseAd() {
            loading = false;
            CacheKeys.log(CacheKeys.builder("HjInsertAdInner onCloseAd state: "), currentState);
            if (mAdListener != null) {
                mAdListener.onCloseAd();
            }
        }

        @Override
        public void onAdReady() {
            CacheKeys.log(CacheKeys.builder("HjInsertAdInner onAdReady state: "), currentState);
            loading = false;
            if (mAdListener != null) {
                mAdListener.onAdReady();
            }
        }

        @Override
        public void onLoadState(int state) {
            loading = false;
            successChannel = state;
        }

        @Override
        public void onAdError(String msg, int code) {
            loading = false;
            CacheKeys.log(CacheKeys.builder("HjInsertAdInneronAdError currentState: ").append(currentState)
                    .append("  msg: ").append(msg).append("  code : "), code);
            // Only the two-source states try a fallback. Single-source states, or a fallback that
            // returns false, pass the error straight to the caller.
            if (currentState == 12 || currentState == 21) {
                // 再试一次
                if (!onFailCheckNext(currentState) && mAdListener != null) {
                    mAdListener.onAdError(msg, code);
                }
            } else {
                if (mAdListener != null) {
                    mAdListener.onAdError(msg, code);
                }
            }
        }
    };

    /**
     * A null argument is ignored, so once a listener is set it cannot be cleared.
     */
    public void setAdListener(HjAdListener mAdListener) {
        if (mAdListener != null) {
            this.mAdListener = mAdListener;
        }
    }

    /**
     * The channel value only decides whether anything is shown, not which source is used. The wk
     * wrapper is preferred when it reports ready, and otherwise GDT is tried.
     */
    public void show() {
        if (successChannel == 1 || successChannel == 2) {
            if (wkInsertAd != null && wkInsertAd.isReady()) {
                Logger.error(CacheKeys.builder("HjInsertAdInner").append(wkInsertAd.isReady()).toString());
                wkInsertAd.showAd();
            } else {
                showGdt();
            }
        }
    }

    /**
     * Calls made while a load is running are ignored. For states 12 and 21 the first-ordered
     * source is loaded, and its failure is handled in proxyListener.onAdError.
     */
    public void loadAd() {
        if (loading) {
            return;
        }
        loading = true;
        fallbackAllowed = true;
        switch (currentState) {
            case 1:
                loadWk();
                break;
            case 2:
                loadGdt();
                break;
            case 3:
                if (mAdListener != null) {
                    mAdListener.onAdError("检查配置联系客服人员", -1);
                }
                break;
            case 4:
                if (mAdListener != null) {
                    mAdListener.onAdError("暂无广告,请稍后重试", -1);
                }
                break;
            case 12:
                loadWk();
                break;
            case 21:
                loadGdt();
                break;
        }
    }

    /**
     * The configs and currentState are kept as they are. Because loadWk and loadGdt skip null
     * sources, loading after destroy requests nothing.
     */
    public void destroy() {
        if (wkInsertAd != null) {
            wkInsertAd.onDestroy();
            wkInsertAd = null;
        }

        if (gdtInsertAd != null) {
            gdtInsertAd.onDestroy();
            gdtInsertAd = null;
        }
    }
}
