/*
 * Runs one ad request and turns the server's JSON reply into AdRequest objects for an
 * AdRequestListener. start checks the network and the slot id, records request details in the
 * shared ErrorInfo and lets the AdTask base send the request built by prepareTask. handle then
 * timestamps the reply, parses it with decodeResult and either delivers ads to the listener or
 * reports an error. Every failure path, including finish and onError, goes through postError,
 * which wraps the message in a Runnable for SdkUtil.postToMain that ends in onAdError. As a side
 * effect, parsing writes server-sent switches to SharedPreferences and updates static timeouts in
 * TrackManager and DeviceInfo.
 */
package com.zendalia.ssp.base.core.ad.request2;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import com.zendalia.ssp.base.core.request.json.AdRequest;
import com.zendalia.ssp.base.core.request.json.RequestParams;
import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.core.common.DeviceInfo;
import com.zendalia.ssp.base.core.ad.listener.AdRequestListener;
import com.zendalia.ssp.base.core.ad.task.AdTask;
import com.zendalia.ssp.base.core.HttpRequest;
import com.zendalia.ssp.base.core.HttpResponse;
import com.zendalia.ssp.base.core.error.ErrorInfo;
import com.zendalia.ssp.base.core.track.TrackManager;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.NetworkUtils;
import com.zendalia.ssp.base.util.SdkUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdTask subclass driven through its start, handle, onError and finish overrides; the constructor
 * is package-private, so instances are created from within request2.
 */
public final class AdLoader extends AdTask {
    private AdRequestListener mListener;
    private RequestParams mAdParameter;
    /**
     * Shared with the caller and filled in stages: requestTime, adSlotId, appId and adType in
     * start, responseId while parsing, and returnTime whenever a reply or failure comes back.
     */
    private ErrorInfo mErrorInfo;

    AdLoader(RequestParams requestParams, ErrorInfo errorInfo, AdRequestListener adRequestListener) {
        this.mListener = adRequestListener;
        this.mAdParameter = requestParams;
        this.mErrorInfo = errorInfo;
    }

    /**
     * Logging and listener dispatch happen inside the Runnable handed to SdkUtil.postToMain, not
     * directly in this call.
     */
    private void postError(final String msg, final int code) {
        SdkUtil.postToMain(new Runnable() {
            @Override
            public final void run() {
                Logger.debug("onAdLoadFailed errorMsg:" + msg);
                Logger.debug("onAdLoadFailed errorCode:" + code);
                AdLoader.this.onAdError(msg, code);
            }
        });
    }

    /**
     * Returns null when the body is empty or carries a nonzero error_code (the error is already
     * posted in that case). Otherwise it returns one AdRequest per JSON object in adms and skips
     * entries that are not objects. A missing required field such as request_id, adslot_id or
     * clkurl throws JSONException out to handle, so one malformed ad aborts the whole list.
     */
    private synchronized ArrayList<AdRequest> decodeResult(String json) throws JSONException {
        if (TextUtils.isEmpty(json)) {
            Logger.error("json 为空！");
            return null;
        }
        JSONObject response = new JSONObject(json);
        // Recorded before the error check, so failed replies still carry their server id.
        this.mErrorInfo.responseId = response.getString("request_id");
        int errorCode = response.getInt("error_code");
        // Code 6 gets its own message, and any other nonzero code is reported with the number in
        // the text. Both return null, so handle stops without calling the listener's success
        // methods.
        if (errorCode == 6) {
            postError("无广告", errorCode);
            return null;
        }
        if (errorCode != 0) {
            postError("business_error_code:" + String.valueOf(errorCode), errorCode);
            return null;
        }
        // Server seconds become milliseconds in static fields: an expiration_time of 30 sets
        // TrackManager.expireDuration to 30000. A value of zero or below keeps the previous
        // setting, but getLong still requires the key to be present.
        long expirationTime = response.getLong("expiration_time");
        if (expirationTime > 0) {
            TrackManager.expireDuration = expirationTime * 1000;
        }
        long sameViewInterval = response.getLong("get_ad_in_same_view_interval");
        if (sameViewInterval > 0) {
            DeviceInfo.timeout = sameViewInterval * 1000;
        }
        // Each switch sits in its own try, so a missing one only logs a warning and the others are
        // still written. commit stores them synchronously before any ads are parsed.
        SharedPreferences.Editor edit = SdkUtil.getAdInfoPrefs().edit();
        try {
            // Only the value 1 turns a boolean switch on; any other integer stores false.
            edit.putBoolean("dex_update_switch", response.getInt(ConstantPool.SWICH_UPDATE) == 1);
        } catch (Exception e) {
            Logger.warn("无自更新开关字段返回");
        }
        try {
            // Stored as the raw integer, unlike the boolean switches around it.
            edit.putInt("is_report_crash_log_switch", response.getInt("brkdwn"));
        } catch (Exception e) {
            Logger.warn("无上报异常开关字段返回");
        }
        try {
            edit.putBoolean(ConstantPool.SWICH_DWLCONFIRM, response.getInt(ConstantPool.SWICH_DWLCONFIRM) == 1);
        } catch (Exception e) {
            Logger.warn("无下载二次确认开关字段返回");
        }
        try {
            edit.putBoolean(ConstantPool.LOGO_SWITCH, response.getInt(ConstantPool.LOGO_SWITCH) == 1);
        } catch (Exception e) {
            Logger.warn("无logo开关字段返回");
        }
        edit.commit();
        ArrayList<AdRequest> ads = new ArrayList<>();
        JSONArray adms = response.getJSONArray("adms");
        if (adms == null) {
            Logger.warn("服务器返回的广告集合为null");
            return ads;
        }
        for (int i = 0; i < adms.length(); i++) {
            JSONObject adJson = adms.optJSONObject(i);
            if (adJson != null) {
                AdRequest adData = new AdRequest();
                adData.adSlotId = adJson.getString("adslot_id");
                adData.adType = adJson.getInt("ad_type");
                // Timeouts and click-track mode are zeroed first, so they have a defined value if
                // the optional block below fails.
                adData.setRequestTimeout(0);
                adData.setLoadTimeout(0);
                adData.interactionType = adJson.getInt("interaction_type");
                adData.setClickTrackMode(0);
                adData.screenWidth = adJson.getInt("w");
                adData.screenHeight = adJson.getInt("h");
                // Tracker URL lists keyed by event: 0 imptrackers, 1 click trackers, 3 to 5
                // download, install and activation trackers, 6 deep-link wake-up, 7 to 9 and 21
                // video player events, and 16 to 20 playback progress.
                adData.urlsByType = new SparseArray<>();
                // lg and lgsrc share one try: a missing lg also leaves logoUrl unset.
                try {
                    adData.logoFlag = adJson.getInt("lg");
                    adData.logoUrl = adJson.getString("lgsrc");
                } catch (JSONException e) {
                    Logger.warn("lg or lgsrc is null");
                }
                // One try for three fields: a missing rdto leaves loadTimeout and clickTrackMode
                // at 0 while requestTimeout keeps rqto. handle uses requestTimeout as the
                // response deadline.
                try {
                    adData.setRequestTimeout(adJson.getInt("rqto"));
                    adData.setLoadTimeout(adJson.getInt("rdto"));
                    adData.setClickTrackMode(adJson.getInt("ctop"));
                } catch (JSONException e) {
                    Logger.warn("rqto or rdto or ctop is null");
                }
                try {
                    String string = adJson.getString("dplk");
                    // A deep link is kept only if it contains a scheme separator, and its wake-up
                    // trackers under key 6 are read only in that case.
                    if (TextUtils.isEmpty(string) || !string.contains("://")) {
                        Logger.warn("dplk is error");
                    } else {
                        adData.deepLink = string;
                        adData.urlsByType.put(6, getStringArray(adJson, "dplkwkup"));
                    }
                } catch (JSONException e) {
                    Logger.warn("dplk is null");
                }
                try {
                    // useMacroSet comes from the isTencent flag and keeps its default when the
                    // flag is absent.
                    adData.useMacroSet = adJson.getBoolean("isTencent");
                    Logger.debug("isTencent :" + adData.useMacroSet);
                } catch (JSONException e) {
                    Logger.warn("isTencent is null");
                }
                // creative_type selects which nested block is parsed: 2 reads a single image URL,
                // 3 reads mix into material, 5 reads nativ into adInfo and 6 reads reward_video
                // into response. Other values parse no creative body. Every field read inside the
                // chosen block is required.
                adData.creativeType = adJson.getInt("creative_type");
                switch (adData.creativeType) {
                    case 2:
                        adData.imageUrl = adJson.getString("imgurl");
                        break;
                    case 3: {
                        JSONObject mixJson = adJson.getJSONObject("mix");
                        AdRequest.AdMaterial adMaterial = new AdRequest.AdMaterial();
                        adData.material = adMaterial;
                        adMaterial.title = mixJson.getString("title");
                        adMaterial.subTitle = mixJson.getString("sub_title");
                        adMaterial.imageUrl = mixJson.getString("imgurl");
                        adMaterial.actionImageUrl = mixJson.getString("acimgurl");
                        adMaterial.bgColor = mixJson.getString("bg_color");
                        adMaterial.textColor = mixJson.getString("text_color");
                        break;
                    }
                    case 5: {
                        JSONObject nativeJson = adJson.getJSONObject("nativ");
                        AdRequest.AdInfo adInfo = new AdRequest.AdInfo();
                        adData.adInfo = adInfo;
                        adInfo.type = nativeJson.getInt("type");
                        adInfo.title = nativeJson.getString("title");
                        adInfo.subTitle = nativeJson.getString("sub_title");
                        adInfo.imageUrls = getStringArray(nativeJson, "imgurl");
                        adInfo.source = nativeJson.getString("source");
                        break;
                    }
                    case 6: {
                        JSONObject videoJson = adJson.getJSONObject("reward_video");
                        AdRequest.AdResponse adResponse = new AdRequest.AdResponse();
                        adData.response = adResponse;
                        adResponse.videoUrl = videoJson.getString("videoUrl");
                        adResponse.videoWidth = videoJson.getString("videoWidth");
                        adResponse.videoHeight = videoJson.getString("videoHeight");
                        adResponse.orientation = videoJson.getString("orientation");
                        adResponse.resolution = videoJson.getString("resolution");
                        adResponse.videoDuration = videoJson.getString("videoDuration");
                        adResponse.type = videoJson.getString("type");
                        adResponse.prefetch = videoJson.getBoolean("prefetch");
                        adResponse.endCardType = videoJson.getString("endCardType");
                        adResponse.endCardHtml = videoJson.getString("endCardHtml");
                        adResponse.endCardUrl = videoJson.getString("endCardUrl");
                        adResponse.endCardWidth = videoJson.getString("endCardw");
                        adResponse.endCardHeight = videoJson.getString("endCardh");
                        adResponse.title = videoJson.getString("title");
                        adResponse.subtitle = videoJson.getString("subtitle");
                        adResponse.icon = videoJson.getString("icon");
                        JSONArray callbackUrls = videoJson.getJSONArray("callbackUrl");
                        // A missing callbackUrl throws from getJSONArray, while an empty array
                        // leaves callbackUrls unset rather than an empty list.
                        if (callbackUrls != null && callbackUrls.length() > 0) {
                            adResponse.callbackUrls = new ArrayList<>();
                            for (int j = 0; j < callbackUrls.length(); j++) {
                                adResponse.callbackUrls.add(callbackUrls.getString(j));
                            }
                        }
                        JSONObject playTrackers = videoJson.getJSONObject("playTrackers");
                        adResponse.extra = new AdRequest.Extra();
                        adData.urlsByType.put(7, getStringArray(playTrackers, "muteTracker"));
                        adData.urlsByType.put(8, getStringArray(playTrackers, "unmuteTracker"));
                        adData.urlsByType.put(9, getStringArray(playTrackers, "pauseTracker"));
                        adData.urlsByType.put(21, getStringArray(playTrackers, "loadedTracker"));
                        JSONArray progressTrackers = playTrackers.getJSONArray("playCentageTrackers");
                        if (progressTrackers != null && progressTrackers.length() > 0) {
                            // playback checkpoints 0, 1/4, 1/2, 3/4 and the end map to keys 16..20
                            for (int j = 0; j < progressTrackers.length(); j++) {
                                JSONObject tracker = progressTrackers.getJSONObject(j);
                                double checkpoint = tracker.getDouble("checkpoint");
                                // Checkpoints are compared exactly, so only 0, 0.25, 0.5, 0.75 and
                                // 1.0 are stored. Any other value is ignored, and a repeated
                                // checkpoint overwrites the earlier list.
                                if (checkpoint == 0.0d) {
                                    adData.urlsByType.put(16, getStringArray(tracker, "urls"));
                                } else if (checkpoint == 0.25d) {
                                    adData.urlsByType.put(17, getStringArray(tracker, "urls"));
                                } else if (checkpoint == 0.5d) {
                                    adData.urlsByType.put(18, getStringArray(tracker, "urls"));
                                } else if (checkpoint == 0.75d) {
                                    adData.urlsByType.put(19, getStringArray(tracker, "urls"));
                                } else if (checkpoint == 1.0d) {
                                    adData.urlsByType.put(20, getStringArray(tracker, "urls"));
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                adData.clickUrl = adJson.getString("clkurl");
                adData.urlsByType.put(0, getStringArray(adJson, "imptrackers"));
                // interaction_type decides which trackers are read. Values 1, 3 and 4 read only
                // click trackers; 2 also requires bundle and reads the download, install and
                // activation lists. Other values store no click trackers.
                switch (adData.interactionType) {
                    case 1:
                    case 3:
                        adData.urlsByType.put(1, getStringArray(adJson, "clktrackers"));
                        break;
                    case 2: {
                        adData.packageName = adJson.getString("bundle");
                        SparseArray<String[]> sparseArray = adData.urlsByType;
                        String[] strArr;
                        // download ads report the click trackers together with the download list
                        try {
                            JSONArray clickTrackers = adJson.getJSONArray("clktrackers");
                            JSONArray downloadList = adJson.optJSONArray("dwnlst");
                            if (downloadList != null) {
                                // Click trackers fill the front and download-list entries follow.
                                // For example, 2 clktrackers and 3 dwnlst entries give a 5-element
                                // array with the dwnlst entries at indexes 2 to 4.
                                int length = clickTrackers.length();
                                int length2 = downloadList.length();
                                strArr = new String[(length + length2)];
                                for (int j = 0; j < length; j++) {
                                    strArr[j] = (String) clickTrackers.opt(j);
                                }
                                for (int j = 0; j < length2; j++) {
                                    strArr[j + length] = (String) downloadList.opt(j);
                                }
                            } else {
                                int length = clickTrackers.length();
                                String[] clickUrls = new String[length];
                                for (int j = 0; j < length; j++) {
                                    clickUrls[j] = (String) clickTrackers.opt(j);
                                }
                                strArr = clickUrls;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // dwnlst is read with opt, so only a missing clktrackers lands here;
                            // key 1 then holds null instead of the ad being aborted.
                            strArr = null;
                        }
                        sparseArray.put(1, strArr);
                        adData.urlsByType.put(3, getStringArray(adJson, "dwnltrackers"));
                        adData.urlsByType.put(4, getStringArray(adJson, "intltrackers"));
                        adData.urlsByType.put(5, getStringArray(adJson, "actvtrackers"));
                        break;
                    }
                    case 4:
                        adData.urlsByType.put(1, getStringArray(adJson, "clktrackers"));
                        break;
                    default:
                        break;
                }
                ads.add(adData);
            }
        }
        return ads;
    }

    /**
     * Returns null when the key is missing or not an array, an empty array for an empty JSON
     * array, and otherwise the elements in order. Each element is cast to String, and only
     * JSONException is caught here.
     */
    private static String[] getStringArray(JSONObject jsonObject, String key) {
        String[] strArr = null;
        try {
            JSONArray jsonArray = jsonObject.getJSONArray(key);
            strArr = new String[jsonArray.length()];
            for (int i = 0; i < strArr.length; i++) {
                strArr[i] = (String) jsonArray.opt(i);
            }
            return strArr;
        } catch (JSONException e) {
            e.printStackTrace();
            return strArr;
        }
    }

    @Override
    public final void finish() {
        // Reported with -1280, the same code start uses when no network is available.
        this.mErrorInfo.returnTime = System.currentTimeMillis();
        postError("网络异常", -1280);
    }

    @Override
    public final void onError(String msg, int code) {
        // Base-class error path; it stamps returnTime like the other outcomes before posting.
        this.mErrorInfo.returnTime = System.currentTimeMillis();
        postError(msg, code);
    }

    @Override
    public final void handle(HttpResponse result) throws Exception {
        // Stamped before parsing, so it reflects when the reply arrived rather than when decoding
        // ended.
        this.mErrorInfo.returnTime = System.currentTimeMillis();
        Logger.info(AdLoader.class.getSimpleName() + "广告返回:" + Logger.formatTime(this.mErrorInfo.returnTime));
        ArrayList<AdRequest> ads = decodeResult(result.getString());
        // Null means either an error was already posted or the body was empty; in the empty-body
        // case nothing is reported to the listener.
        if (ads == null) {
            return;
        }
        if (!ads.isEmpty()) {
            // Only the first ad's timeout and type are checked, and they stand for the whole list.
            AdRequest adData = ads.get(0);
            // Elapsed time is measured from requestTime, which is set in start. Example: a 3000 ms
            // requestTimeout fails a response that arrives 3000 ms or later after the request
            // began.
            if (System.currentTimeMillis() - this.mErrorInfo.requestTime >= adData.requestTimeout) {
                postError(this.mAdParameter.config.getName() + "请求超时   ：   " + adData.requestTimeout, -2);
            } else if (adData.adType != this.mAdParameter.config.getType()) {
                ConstantPool.AdType adType = ConstantPool.AdType.fromType(adData.adType);
                if (adType == null) {
                    postError("未知 广告类型 ： " + adData.adType, -6);
                } else {
                    postError(adType.getName() + "  无法转换成  " + this.mAdParameter.config.getName() + "  展示 ", -6);
                }
            } else if (this.mListener == null) {
                Logger.debug("回调Listener == null");
            } else if (adData.adType == ConstantPool.AdType.NATIVE.getType()) {
                this.mListener.onNativeAdReach(ads);
            } else {
                this.mListener.onAdReach(adData);
            }
        } else {
            postError("广告返回空集合", -7);
        }
    }

    @Override
    protected final HttpRequest prepareTask() {
        return new com.zendalia.ssp.base.core.ad.request2.AdRequest(this.mAdParameter);
    }

    @Override
    public final void start() {
        // onStart fires before validation, so a listener sees onStart followed by onAdError when a
        // check fails.
        if (this.mListener != null) {
            this.mListener.onStart();
        }
        if (NetworkUtils.getNetworkType() == -1) {
            postError("无网络", -1280);
        } else if (TextUtils.isEmpty(this.mAdParameter.adSlotId)) {
            postError("广告 id 为空", -1281);
        } else {
            // requestTime is set here, after super.start(); it is the reference point for the
            // timeout check in handle.
            super.start();
            this.mErrorInfo.requestTime = System.currentTimeMillis();
            this.mErrorInfo.adSlotId = this.mAdParameter.adSlotId;
            this.mErrorInfo.appId = this.mAdParameter.appId;
            this.mErrorInfo.adType = this.mAdParameter.config;
            Logger.info("广告开始请求:" + Logger.formatTime(this.mErrorInfo.requestTime));
        }
    }

    /**
     * With no listener, errors go no further than the debug logs in postError.
     */
    public final void onAdError(String msg, int code) {
        if (this.mListener != null) {
            this.mListener.onAdError(msg, code);
        }
    }
}
