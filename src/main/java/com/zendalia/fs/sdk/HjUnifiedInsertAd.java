/*
 * Wraps up to two interstitial sources, a wk wrapper and a gdt wrapper, behind one load and show
 * API chosen by a per-slot configuration. The constructor reads the configuration, builds the
 * wrappers and records the plan in currentState. loadAd then loads the first channel, and
 * proxyListener receives every wrapper callback, clears the loading flag and forwards events to
 * the caller's HjAdListener. In the two-channel states a first error triggers one load of the
 * other channel before the caller sees a failure. onLoadState stores the value show() checks, so
 * show does nothing until a wrapper has reported.
 */
package com.zendalia.fs.sdk;

import app.common.CacheKeys;
import app.ad.bidding.AdSourceSelector;
import app.ad.bidding.AdSourceSelector.AdSourceConfig;
import app.ad.bidding.AdSourceSelector.GdtSourceConfig;
import app.ad.bidding.AdSourceSelector.WkSourceConfig;
import app.ads.listener.InterstitialListener;
import app.ads.gdt.ad.GdtUnifiedInterstitialAd;
import app.ads.wrapper.InsertAdWrapper;
import app.util.FileUtils;
import app.util.Logger;

import android.app.Activity;

import com.zendalia.fs.sdk.listener.HjAdListener;

import java.util.ArrayList;

public class HjUnifiedInsertAd {
    private static final String TAG = "HjInsertAdInner";
    /**
     * Load plan: 1 wk only, 2 gdt only, 12 wk first then gdt, 21 gdt first then wk, 3
     * configuration or request refused, 4 no ad; it stays -1 when the constructor returns early or
     * gets more than two sources, and loadAd then loads nothing.
     */
    private int currentState = -1;
    private InsertAdWrapper wkInsertAd;
    private GdtUnifiedInterstitialAd gdtInsertAd;
    private HjAdListener mAdListener;
    private WkSourceConfig mWkBean;
    private GdtSourceConfig mGdtBean;
    private boolean loading;
    /**
     * Allows one fallback per loadAd; see onFailCheckNext.
     */
    private boolean fallbackAllowed = true;
    /**
     * Set only by onLoadState and starts at 0, so show() does nothing until a wrapper has reported
     * 1 or 2.
     */
    private int successChannel;

    public HjUnifiedInsertAd(Activity activity, String adslotId) {
        // A null argument leaves both wrappers null and currentState at -1.
        if (activity == null || adslotId == null) {
            return;
        }
        destroy();
        if (FileUtils.isRequestAllowed()) {
            // With no per-slot configuration the slot is treated as wk only, using a fresh
            // WkSourceConfig that carries just the slot id.
            AdSourceSelector selector = FileUtils.getAdInfo(adslotId);
            if (selector == null) {
                currentState = 1;
                mWkBean = new WkSourceConfig();
                mWkBean.adSlotId = adslotId;
                initWkInsert(activity, mWkBean);
            } else {
                ArrayList<AdSourceConfig> sources = selector.orderSources();
                // A list longer than two matches no case, so currentState keeps -1.
                switch (sources.size()) {
                    case 0:
                        currentState = 3;
                        break;
                    case 1:
                        initOne(activity, sources);
                        break;
                    case 2:
                        initTwo(activity, sources);
                        break;
                }
            }
        } else {
            currentState = 3;
        }
    }

    private void initTwo(Activity activity, ArrayList<AdSourceConfig> sources) {
        // The first source decides the order, and the other one is expected to be the opposite
        // type because initWkInsert and initGdtInsert cast to WkSourceConfig and GdtSourceConfig.
        // Example: [gdt, wk] gives state 21, with wk built from index 1 and gdt from index 0.
        if (sources.get(0).sourceType == 1) {
            currentState = 12;
            initWkInsert(activity, sources.get(0));
            initGdtInsert(activity, sources.get(1));
        } else {
            currentState = 21;
            initWkInsert(activity, sources.get(1));
            initGdtInsert(activity, sources.get(0));
        }
        CacheKeys.appendLog(CacheKeys.builder(TAG + " initTwo channel: ").append(sources.get(0).sourceType).append("  currentState:"), currentState);
    }

    private void initOne(Activity activity, ArrayList<AdSourceConfig> sources) {
        Logger.error(CacheKeys.builder(TAG + " initOne channel: ").append(sources.get(0).sourceType).toString());
        if (sources.get(0).sourceType == 1) {
            currentState = 1;
            initWkInsert(activity, sources.get(0));
        } else {
            currentState = 2;
            initGdtInsert(activity, sources.get(0));
        }
    }

    private void initWkInsert(Activity activity, AdSourceConfig adSourceConfig) {
        // Builds the wrapper only once; a later call while one exists keeps the existing wrapper
        // and its config.
        if (wkInsertAd == null) {
            mWkBean = (WkSourceConfig) adSourceConfig;
            wkInsertAd = new InsertAdWrapper(activity, mWkBean, proxyListener);
        }
    }

    private void initGdtInsert(Activity activity, AdSourceConfig adSourceConfig) {
        if (gdtInsertAd == null) {
            mGdtBean = (GdtSourceConfig) adSourceConfig;
            gdtInsertAd = new GdtUnifiedInterstitialAd(activity, mGdtBean, proxyListener);
        }
    }

    private void showGdt() {
        if (gdtInsertAd != null) {
            gdtInsertAd.showAd();
        }
    }

    private void loadGdt() {
        if (gdtInsertAd != null) {
            Logger.error(TAG + "loadGdt:");
            // The click and close limits are per-slot timestamps in milliseconds, and the default
            // of 0 never blocks. If now is before either one, the load is skipped and the error
            // goes through proxyListener, so in a two-channel state it can still trigger the
            // fallback.
            if (mGdtBean != null && (System.currentTimeMillis() < CacheKeys.getLong(CacheKeys.builder("gdt_click_limit_time"), mGdtBean.adSlotId, 0L) || System.currentTimeMillis() < CacheKeys.getLong(CacheKeys.builder("gdt_close_limit_time"), mGdtBean.adSlotId, 0L))) {
                proxyListener.onAdError("暂无广告,请稍后重试", -1);
                Logger.error(TAG + " loadGdt: 暂无广告,请稍后重试");
                return;
            }
            gdtInsertAd.loadAd();
        }
    }

    private void loadWk() {
        if (wkInsertAd != null) {
            Logger.error(TAG + " loadWk:");
            // Same cooldown check as loadGdt, using the wk keys.
            if (mWkBean != null && (System.currentTimeMillis() < CacheKeys.getLong(CacheKeys.builder("wk_click_limit_time"), mWkBean.adSlotId, 0L) || System.currentTimeMillis() < CacheKeys.getLong(CacheKeys.builder("wk_close_limit_time"), mWkBean.adSlotId, 0L))) {
                proxyListener.onAdError("暂无广告,请稍后重试", -1);
                Logger.error(TAG + " loadWk: 暂无广告,请稍后重试");
                return;
            }
            wkInsertAd.loadAd();
        }
    }

    private InterstitialListener proxyListener = new InterstitialListener() {
        @Override
        public void onDisplayAd() {
            CacheKeys.appendLog(CacheKeys.builder(TAG + " onDisplayAd state: "), currentState);
            loading = false;
            if (mAdListener != null) mAdListener.onDisplayAd();
        }

        @Override
        public void onClickAd() {
            loading = false;
            CacheKeys.appendLog(CacheKeys.builder(TAG + " onClickAd state: "), currentState);
            if (mAdListener != null) mAdListener.onClickAd();
        }

        @Override
        public void onCloseAd() {
            loading = false;
            CacheKeys.appendLog(CacheKeys.builder(TAG + " onCloseAd state: "), currentState);
            if (mAdListener != null) mAdListener.onCloseAd();
        }

        @Override
        public void onAdReady() {
            CacheKeys.appendLog(CacheKeys.builder(TAG + " onAdReady state: "), currentState);
            loading = false;
            if (mAdListener != null) mAdListener.onAdReady();
        }

        @Override
        public void onLoadState(int state) {
            loading = false;
            // This is the value show() checks; later loads or errors do not reset it.
            successChannel = state;
        }

        @Override
        public void onAdError(String msg, int code) {
            loading = false;
            CacheKeys.appendLog(CacheKeys.builder(TAG + "onAdError currentState: ").append(currentState).append("  msg: ").append(msg).append("  code : "), code);
            // Only the ordered two-channel states try the other channel; the caller hears the
            // error only when onFailCheckNext declines, because the fallback was already used or
            // the other wrapper is missing.
            if (currentState == 12 || currentState == 21) {
                if (!onFailCheckNext(currentState)) {
                    if (mAdListener != null) mAdListener.onAdError(msg, code);
                }
            } else {
                if (mAdListener != null) mAdListener.onAdError(msg, code);
            }
        }
    };

    /**
     * Runs at most once per loadAd. fallbackAllowed is cleared here and only loadAd sets it again,
     * so a failure of the fallback channel reaches the caller instead of bouncing back. The
     * parameter shadows the field of the same name.
     */
    private boolean onFailCheckNext(int currentState) {
        // Returning true means the fallback load now decides the outcome, so the current error is
        // not forwarded. Example: state 12, wk fails and gdt exists, so gdt loads and true is
        // returned; if gdt then fails, the flag is already false and that error reaches the
        // caller.
        if (fallbackAllowed) {
            fallbackAllowed = false;
            if (currentState == 12) {  //wk 优先
                Logger.error(TAG + ":wk onFail go gdt   state:12");
                if (gdtInsertAd != null) {
                    loadGdt();
                    return true;
                } else {
                    return false;
                }
            } else {  //gdt 优先
                Logger.error(TAG + ":gdt onFail go wk   state:21");
                if (wkInsertAd != null) {
                    loadWk();
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    public void setAdListener(HjAdListener listener) {
        // A null listener is ignored, keeping any earlier one.
        if (listener != null) mAdListener = listener;
    }

    public void show() {
        // Either reported channel leads to the same choice: a ready wk wrapper is shown first,
        // otherwise showGdt is tried.
        if (successChannel == 1 || successChannel == 2) {
            if (wkInsertAd != null && wkInsertAd.isReady()) {
                Logger.error(CacheKeys.builder(TAG).append(wkInsertAd.isReady()).toString());
                wkInsertAd.showAd();
            } else {
                showGdt();
            }
        } else {
            return;
        }
    }


    /**
     * The loading flag blocks overlapping loads, and every proxyListener callback clears it. States
     * 3 and 4 report their error through proxyListener too, and any other state that loads nothing
     * clears it at once. fallbackAllowed is reset so each load may fall back once.
     */
    public void loadAd() {
        if (loading) {
            return;
        } else {
            loading = true;
        }
        fallbackAllowed = true;
        switch (currentState) {
            case 1: //wk 单渠道
                loadWk();
                break;
            case 2: //gdt 单渠道
                loadGdt();
                break;
            case 12: //wk 优先
                loadWk();
                break;
            case 21://gdt 优先
                loadGdt();
                break;
            case 3://检查配置联系客服人员
                proxyListener.onAdError("检查配置联系客服人员", -1);
                break;
            case 4://无广告
                proxyListener.onAdError("暂无广告,请稍后重试", -1);
                break;
            default:
                loading = false;
        }
    }

    public void destroy() {
        // Both wrappers are released and nulled, so later load and show calls skip them;
        // currentState is kept.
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
