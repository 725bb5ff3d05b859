/*
 * Resolves a download link: it fetches the given URL with a plain GET, reads ret from the JSON
 * reply and passes either the dstlink and clickid or an error code to the callback. onError passes
 * on the code it receives, and finish always reports 5001.
 */
package com.zendalia.ssp.base.core.download;

import com.zendalia.ssp.base.core.ad.task.AdTask;
import com.zendalia.ssp.base.core.HttpRequest;
import com.zendalia.ssp.base.core.HttpResponse;
import com.zendalia.ssp.base.core.download.listener.DownloadProgressListener;

import org.json.JSONObject;

/**
 * 描述：获取dstlink下载地址任务
 */
public final class DstLinkTask extends AdTask {

    private String url;
    /**
     * handle calls this without a null check, unlike onError and finish.
     */
    private DownloadProgressListener callback;

    public DstLinkTask(String url, DownloadProgressListener listener) {
        this.url = url;
        this.callback = listener;
    }

    @Override
    protected final HttpRequest prepareTask() {
        return new UrlRequest(url);
    }

    /**
     * ret 0 hands dstlink and clickid to onLinkResolved; a missing key throws out of handle. A
     * non-zero ret is passed on as the code, and a null response as 5002.
     */
    @Override
    public final void handle(HttpResponse resp) throws Exception {
        String dstLink = "";
        if (resp != null) {
            // 处理响应
            String result = resp.getString();

            // 解析数据
            JSONObject obj = new JSONObject(result);
            // getInt throws if ret is absent or not a number, so a malformed body leaves handle
            // without any callback.
            final int ret = obj.getInt("ret");
            if (ret == 0){
                JSONObject data = obj.getJSONObject("data");
                dstLink = data.getString("dstlink");
                String clickId = data.getString("clickid");
                callback.onLinkResolved(dstLink, clickId);
            } else {
                callback.onError(ret);
            }

        } else {
            // 请求异常
            callback.onError(5002);
        }
    }

    @Override
    public final void onError(String msg, int code) {
        if (callback != null) {
            callback.onError(code);
        }
    }

    /**
     * Reports 5001 on every call, even if handle already delivered a link.
     */
    @Override
    public final void finish() {
        if (callback != null) {
            callback.onError(5001);
        }
    }

}
