/*
 * Holds the state of one ad request and its response: slot and app identifiers, timeouts,
 * per-event report flags, ad and screen size, touch coordinates and tracking URLs grouped by an
 * integer type. getTrackingUrls and replaceClickUrlMacros read the current touch coordinates, ad
 * size and clickId when they run, so callers set those fields before asking for URLs. The timeout
 * and click-track setters turn a zero input into a default picked from adType or interactionType.
 * Nested classes carry the parsed response, info and material data.
 */
package com.zendalia.ssp.base.core.request.json;

import android.util.SparseArray;

import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.util.SdkUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Data class for request and response
 *
 */
public final class AdRequest {
    // 本次广告请求的唯一标示，客户端生成
    public final String requestId = UUID.randomUUID().toString();
    // 广告位ID
    public String adSlotId;
    public String appId;
    public int creativeType;
    /**
     * These report flags, like impressionReported, clickReported, halfReported and the other
     * *Reported flags below, are not read or written by any method in this class; they are public
     * state for callers to track which events were already sent.
     */
    public boolean deepLinkReported;
    public boolean threeQuartersReported;
    // 广告展示时长（单位：ms）
    public long requestTimeout;
    // 请求广告超时时间(单位：ms)
    public long loadTimeout;
    public long clickTrackMode;

    public AdInfo adInfo;
    public AdMaterial material;
    // 广告类型，决定默认的展示时长和超时时间
    public int adType;
    public boolean impressionReported;
    public boolean clickReported;
    public String packageName;
    public String imageUrl;
    public boolean halfReported;
    // 当前联网状态，决定默认的刷新间隔
    public int interactionType;
    public boolean cacheReported;
    public boolean quarterReported;
    public boolean isReady;
    // 手机屏幕尺寸
    public int screenWidth;
    public int screenHeight;
    // 广告位大小，用于替换__WIDTH__和__HEIGHT__
    public int adWidth;
    public int adHeight;
    /**
     * Raw bytes are kept beside the parsed response; nothing in this class reads them.
     */
    public byte[] rawData;
    public AdResponse response;
    // 按类型保存的广告跟踪链接
    public SparseArray<String[]> urlsByType;
    public int logoFlag;
    public String logoUrl;
    // 广告点击跳转地址
    public String clickUrl = "";
    // 点击时按下、抬起的坐标
    public float downX = 0;
    public float downY = 0;
    public float upX = 0;
    public float upY = 0;
    // 用于替换__CLICK_ID__
    public String clickId = "";
    // 非点击类型的跟踪链接是否进行宏替换
    public boolean useMacroSet;
    public String deepLink;

    /**
     * Builds a set, so two template URLs that expand to the same text collapse into one entry.
     * Floats are formatted with String.valueOf, so the default coordinate 0 becomes "0.0" and
     * 12.5f becomes "12.5".
     */
    private HashSet<String> replaceMacros(String[] urls) {
        HashSet<String> result = new HashSet<>();
        for (String url : urls) {
            result.add(url.replace("__DOWN_X__", String.valueOf(downX))
                    .replace("__DOWN_Y__", String.valueOf(downY))
                    .replace("__UP_X__", String.valueOf(upX))
                    .replace("__UP_Y__", String.valueOf(upY))
                    .replace("__WIDTH__", String.valueOf(adWidth))
                    .replace("__HEIGHT__", String.valueOf(adHeight))
                    .replace("__CLICK_ID__", clickId));
        }
        return result;
    }

    /**
     * Returns a fresh set each call, never null. Type 1 gets the full macro set, other types are
     * expanded only when useMacroSet is true, and a missing or empty entry gives an empty set.
     */
    public final Set<String> getTrackingUrls(int type) {
        String userAgent;
        try {
            // The stored User-Agent is URL-encoded with UTF-8 so it can sit inside a query string,
            // e.g. spaces become "+". It is read on every call, even though only type 1 uses it.
            userAgent = URLEncoder.encode(SdkUtil.getAdInfoPrefs().getString(ConstantPool.UA_KEY, ""), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            userAgent = "";
        }
        try {
            // A null urlsByType throws here; the outer catch turns that into an empty set.
            String[] urls = urlsByType.get(type);
            if (urls != null && urls.length != 0) {
                if (type != 1) {
                    if (useMacroSet) {
                        return replaceMacros(urls);
                    }
                    // Without macro substitution the templates are returned unchanged, only
                    // de-duplicated.
                    return new HashSet<>(Arrays.asList(urls));
                }
                // 类型1还需替换${...}形式的宏和User-Agent
                Set<String> result = new HashSet<>();
                for (String url : urls) {
                    // The ${...} forms are replaced before the __...__ forms, so a template may
                    // use either style for the same coordinate.
                    result.add(url.replace("${down_x}", String.valueOf(downX))
                            .replace("${down_y}", String.valueOf(downY))
                            .replace("${up_x}", String.valueOf(upX))
                            .replace("${up_y}", String.valueOf(upY))
                            .replace("${User-Agent}", userAgent)
                            .replace("__DOWN_X__", String.valueOf(downX))
                            .replace("__DOWN_Y__", String.valueOf(downY))
                            .replace("__UP_X__", String.valueOf(upX))
                            .replace("__UP_Y__", String.valueOf(upY))
                            .replace("__WIDTH__", String.valueOf(adWidth))
                            .replace("__HEIGHT__", String.valueOf(adHeight))
                            .replace("__CLICK_ID__", clickId));
                }
                return result;
            }
            return new HashSet<>();
        } catch (Exception e) {
            e.printStackTrace();
            return new HashSet<>();
        }
    }

    /**
     * Rewrites clickUrl in place, so a second call finds no macros left. Unlike the tracking-URL
     * paths, __CLICK_ID__ is not substituted here.
     */
    public final void replaceClickUrlMacros() {
        clickUrl = clickUrl.replace("__DOWN_X__", String.valueOf(downX))
                .replace("__DOWN_Y__", String.valueOf(downY))
                .replace("__UP_X__", String.valueOf(upX))
                .replace("__UP_Y__", String.valueOf(upY))
                .replace("__WIDTH__", String.valueOf(adWidth))
                .replace("__HEIGHT__", String.valueOf(adHeight));
    }

    // 单位：s，为0时使用默认值
    public final void setRequestTimeout(int seconds) {
        // Every adType, listed or not, gets 3000 ms when the input is 0.
        if (seconds == 0) {
            switch (adType) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    requestTimeout = 3000L;
                    return;
                default:
                    requestTimeout = 3000L;
                    return;
            }
        }
        // A nonzero input is taken as seconds, e.g. 5 becomes 5000 ms.
        requestTimeout = seconds * 1000;
    }

    // 单位：s，为0时使用默认值
    public final void setLoadTimeout(int seconds) {
        // Every adType gets 2000 ms when 0. The same int multiplication limit as
        // setRequestTimeout applies.
        if (seconds == 0) {
            switch (adType) {
                case 1:
                case 2:
                case 3:
                case 4:
                    loadTimeout = 2000L;
                    return;
                default:
                    loadTimeout = 2000L;
                    return;
            }
        }
        // For example, 4 becomes 4000 ms; negative inputs are stored as negative milliseconds.
        loadTimeout = seconds * 1000;
    }

    // 为0时按联网状态取默认值
    public final void setClickTrackMode(int value) {
        // Unlike the two setters above, the value is stored unscaled. With 0 and an unknown
        // interactionType, the previous clickTrackMode is kept.
        if (value == 0) {
            // Maps interactionType 0 or 1 to 2, type 2 to 4 and type 3 to 3; for example, value 0
            // with interactionType 2 stores 4.
            switch (interactionType) {
                case 0:
                case 1:
                    clickTrackMode = 2L;
                    return;
                case 2:
                    clickTrackMode = 4L;
                    return;
                case 3:
                    clickTrackMode = 3L;
                    return;
                default:
                    return;
            }
        }
        // A nonzero value is stored as given, e.g. 7 stays 7.
        clickTrackMode = value;
    }

    /**
     * Plain holder for response fields; dimensions and duration are kept as strings, exactly as
     * received.
     */
    public static final class AdResponse {
        public String videoUrl;
        public String videoWidth;
        public String videoHeight;
        public String orientation;
        public String resolution;
        public String endCardType;
        public String videoDuration;
        public String endCardHtml;
        public String adKeywords;
        public String title;
        public String endCardUrl;
        public String endCardWidth;
        public boolean prefetch;
        public String endCardHeight;
        public Extra extra;
        // Tracking URLs set
        public List<String> callbackUrls;
        public String type;
        public String subtitle;
        public String icon;
    }

    public static final class Extra {

    }

    public static final class AdInfo {
        public int type;
        public String source;
        public String subTitle;
        public String title;
        public String[] imageUrls;

    }

    public static final class AdMaterial {
        public String title;

        public String bgColor;

        public byte[] imageData;

        public byte[] actionImageData;

        public String textColor;

        public String actionImageUrl;

        public String subTitle;

        public String imageUrl;

    }

}
