/*
 * Decides whether to ask the server for a dex update and records the server's answer in the shared
 * ad-info preferences. start() gates the request on a switch and on the time since the last stored
 * answer, and prepareTask() supplies the GET request. handle() parses the JSON reply and writes
 * the interval, the update flag, the download fields and a timestamp, which the next start() reads
 * back.
 */
package com.zendalia.ssp.base.dexupdate;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zendalia.ssp.base.core.ad.task.AdTask;
import com.zendalia.ssp.base.core.HttpRequest;
import com.zendalia.ssp.base.core.HttpResponse;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtil;

import org.json.JSONObject;

public final class DexUpdateHandler extends AdTask {

    /**
     * The same store is read by start() and written by handle(), so the two methods talk only
     * through these keys.
     */
    private SharedPreferences prefs = SdkUtil.getAdInfoPrefs();

    @Override
    protected HttpRequest prepareTask() {
        return new DexUpdateRequest();
    }

    @Override
    public void handle(HttpResponse response) throws Exception {
        String json = response.getString();
        if (TextUtils.isEmpty(json)) {
            Logger.warn("json is null");
            return;
        }
        JSONObject jsonObj = new JSONObject(json);

        // getString throws if the key is missing, so a reply without error_code leaves handle() as
        // an exception and nothing is saved.
        String error_code = jsonObj.getString("error_code");
        // On any code other than "0" nothing is written, so dex_load_time keeps its old value and
        // the next start() is not throttled by this reply.
        if (!"0".equals(error_code)) {
            Logger.warn("返回数据出现错误");
            Logger.warn("error_code : " + error_code);
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            // The server sends seconds and they are stored as milliseconds to compare with
            // currentTimeMillis; for example, 3600 becomes 3,600,000.
            long interval = jsonObj.getLong("request_interval") * 1000;
            editor.putLong("dex_load_interval", interval);
            int need_update = jsonObj.getInt("need_update");
            if (need_update == 1) {
                editor.putBoolean("dex_need_update", true);
                String url = jsonObj.getString("url");
                editor.putString("dex_url", url);
                String md5 = jsonObj.getString("md5");
                editor.putString("dex_md5", md5);
                String vr = jsonObj.getString("svr");
                editor.putString("dex_vr", vr);
            } else {
                // Only the flag is cleared; a url, md5 and version stored by an earlier answer
                // stay in the preferences.
                editor.putBoolean("dex_need_update", false);
            }
            editor.putLong("dex_load_time", System.currentTimeMillis());
            // commit writes synchronously, so the values are on disk before handle() returns.
            editor.commit();
        }
    }

    @Override
    public void onError(String eroMsg, int eroCode) {
        Logger.error("----- onErrorReceived -----");
        Logger.error("----- eroCode : " + eroCode);
        Logger.error("----- eroMsg : " + eroMsg);
    }

    @Override
    public void finish() {
        Logger.error("----- onNetworkError -----");
    }

    @Override
    public void start() {
        boolean need_req = true;
        // 自升级开关，默认开启
        boolean update_switch = prefs.getBoolean("dex_update_switch", true);
        if (!update_switch) {
            Logger.debug("自升级开关 关闭");
            need_req = false;
        } else {
            // Both defaults are 0, so a first run always requests: now minus 0 is never below an
            // interval of 0.
            long dex_last_update_time = prefs.getLong("dex_load_time", 0);
            long dex_req_interval = prefs.getLong("dex_load_interval", 0);
            long now_time = System.currentTimeMillis();
            // Example: with the last answer at t=1,000,000 ms and an interval of 3,600,000, a call
            // at t=2,000,000 gives 1,000,000, which is below the interval, so no request is made.
            if ((now_time - dex_last_update_time) < dex_req_interval) {
                Logger.debug("自升级接口请求间隔时间未达到 ： " + dex_req_interval);
                need_req = false;
            }
        }
        if (!need_req) {
            Logger.debug("不符合更新dex接口条件，中断请求");
            return;
        }
        // Reached only when both gates pass; the base class then runs the task.
        super.start();
    }
}
