/*
 * Fetches the ad configuration from a given URL and records the outcome. createTask supplies the
 * GET task, and the base handler then calls either onResult or onError. A 200 reply with errorCode
 * 0 is parsed into one AdSourceSelector per slot in HjAdClient.map, cached in preferences, and
 * clears the failure count. errorCode 6 only marks success. Other outcomes, except onError with
 * code -1, raise the stored failure counter and set initStatus to 3.
 */
package app.ad.bidding;

import app.net.config.AppContext;
import app.ad.sdk.core.net.Task;
import app.ad.sdk.core.net.task.RequestHandler;
import app.util.Logger;

import android.text.TextUtils;
import android.util.Log;

import com.zendalia.fs.sdk.HjAdClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class AdInitTask extends RequestHandler {
    private String initUrl;

    public AdInitTask(String initUrl) {
        super();
        this.initUrl = initUrl;
    }

    /**
     * Increments the persisted failure counter, starting from 0 when it is absent, and marks
     * initialization as failed (3).
     */
    private void recordFailure() {
        int failureTimes = AppContext.getPrefs().getInt("failTimes", 0);
        AppContext.getPrefs().edit().putInt("failTimes", failureTimes + 1).apply();
        AdInitState.initStatus = 3;
    }

    /**
     * 根据adconfig信息，解析这些数据，将对应的数据填充到AdSourceSelector中
     */
    public static void parseConfig(JSONObject response) throws Exception {
        // adaConfig holds a JSON array serialized as a string. A missing key yields an empty
        // string, which the JSONArray constructor rejects with an exception, so onResult counts it
        // as a failure.
        String adaConfig = response.optString("adaConfig");
        JSONArray adaJsonArray = new JSONArray(adaConfig);
        if (adaJsonArray.length() == 0)
            return;
        int length = adaJsonArray.length();
        for (int i = 0; i < length; i++) {
            //对于每个广告位的数据
            JSONObject dataObject = (JSONObject) adaJsonArray.get(i);
            JSONObject gdtObject = dataObject.optJSONObject("gdt");
            JSONObject wkObject = dataObject.optJSONObject("wk");

            // Both configs are always created, so orderSources and selectSources see percent 0 for
            // an absent source rather than null.
            AdSourceSelector selector = new AdSourceSelector();
            selector.mGdtBean = new AdSourceSelector.GdtSourceConfig();
            selector.mWkBean = new AdSourceSelector.WkSourceConfig();
            if (wkObject != null) {
                selector.mWkBean.appId = wkObject.optString("appId");
                selector.mWkBean.adSlotId = wkObject.optString("adslotId");
                selector.mWkBean.percent = wkObject.optInt("percent");
                selector.mWkBean.sourceType = 1;
                selector.mWkBean.clickLimitTime = wkObject.optInt("clickLimitTime");
                selector.mWkBean.closeLimitTime = wkObject.optInt("closeLimitTime");
                // Entries without a wk slot id are skipped, gdt part included. Entries without a
                // wk object are never stored either, because the map key is the wk slot id.
                if (TextUtils.isEmpty(selector.mWkBean.adSlotId)) {
                    continue;
                }
                HjAdClient.map.put(selector.mWkBean.adSlotId, selector);
            }
            // The gdt fields are filled after the put, which still takes effect because the map
            // holds a reference to this same selector.
            if (gdtObject != null) {
                selector.mGdtBean.appId = gdtObject.optString("appId");
                selector.mGdtBean.adSlotId = gdtObject.optString("adslotId");
                selector.mGdtBean.percent = gdtObject.optInt("percent");
                selector.mGdtBean.clickLimitTime = gdtObject.optInt("clickLimitTime");
                selector.mGdtBean.closeLimitTime = gdtObject.optInt("closeLimitTime");
                selector.mGdtBean.sourceType = 2;
            }
        }
    }

    /**
     * @param code     错误码，为-1时不记录失败次数
     * @param errorMsg 错误信息
     */
    @Override
    public void onError(int code, String errorMsg) {
        Log.e("fs_sdk初始化失败 ", "code:  " + code + " content: " + errorMsg);
        // Errors with code -1 are logged only; they neither increment failTimes nor change
        // initStatus.
        if (code != -1) {
            recordFailure();
        }
    }

    @Override
    protected Task createTask() {
        return new AdInitDataTask(initUrl);
    }

    @Override
    public void onResult(int httpStatus, Object content) {
        String jsonString = (String) content;
        // Non-200 replies count as failures without the body being inspected.
        if (httpStatus == HttpURLConnection.HTTP_OK) {
            try {
                JSONObject response = new JSONObject(jsonString);
                //		errorCode=6    也按初始化成功处理
                int errorCode = response.optInt("errorCode");
                Logger.error("fs_sdk errorCode:");
                // errorCode 6 marks success but keeps the previous cached result and failure
                // count, and loads no slot configuration.
                if (errorCode != 0 && errorCode != 6) {
                    recordFailure();
                } else if (errorCode == 6) {
                    AdInitState.initStatus = 2;
                } else {
                    // Parsing runs before caching, so a malformed config throws into the catch
                    // below and is neither stored nor allowed to reset the failure count.
                    parseConfig(response);
                    AppContext.getPrefs().edit().putString("result", response.toString()).apply();
                    AppContext.getPrefs().edit().remove("failTimes").apply();
                    AdInitState.initStatus = 2;
                }
            } catch (Exception e) {
                Logger.error("fs_sdk 初始化未知异常异常:");
                e.printStackTrace();
                recordFailure();
            }
        } else {
            recordFailure();
        }
    }
}
