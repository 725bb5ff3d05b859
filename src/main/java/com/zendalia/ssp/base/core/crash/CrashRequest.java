/*
 * POST request whose body is rebuilt in run from every cached crash, in the form
 * {"exception":[...]}, with each stored string parsed back into an object. Array order follows
 * HashMap iteration, not row id. If the table is empty, or any stored record fails to parse, body
 * becomes null and run returns before super.run.
 */
package com.zendalia.ssp.base.core.crash;

import android.text.TextUtils;

import com.zendalia.ssp.base.SdkConfig;
import com.zendalia.ssp.base.core.HttpRequest;
import com.zendalia.ssp.base.core.common.BaseMediaPlayer;
import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.core.task.PoolTask;
import com.zendalia.ssp.base.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONStringer;

final class CrashRequest extends HttpRequest {
    private String body;

    CrashRequest() {
        super(RequestMethod.POST);
    }

    @Override
    public final int getType() {
        return PoolTask.TaskType.PLAIN;
    }

    @Override
    public final String getName() {
        return CrashRequest.class.getSimpleName();
    }

    @Override
    protected final byte[] getBody() {
        try {

            // body is assigned only in run, so this relies on run having built it first.
            return body.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;

    }

    @Override
    protected final String getUrl() throws Exception {

        // Fills the crash URL template with the SSP_SDK constant through String.format, then
        // appends the common parameters.
        return String.format(SdkConfig.getCrashUrl(), ConstantPool.SSP_SDK) + BaseMediaPlayer.getCommonParams();
    }

    /**
     * Left empty, so no headers or options are added to the connection.
     */
    @Override
    protected final void configureConnection(HttpURLConnection conn) {

    }

    @Override
    public final void run() {
        //request body重新赋值
        try {
            // Reads the table fresh on each run, so crashes stored after the task was created are
            // included.
            Map<String, String> crashes = CrashHandler.getInstance().loadCrashes();
            if (crashes.isEmpty()) {
                body = null;
            } else {
                JSONStringer stringer = new JSONStringer();
                stringer.object().key("exception").array();

                for (Map.Entry<String, String> entry : crashes.entrySet()) {
                    // A single unparseable record throws, and the catch below then discards the
                    // whole batch.
                    stringer.value(new JSONObject(entry.getValue()));
                }

                stringer.endArray().endObject();
                body = stringer.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            body = null;
        }
        //任务体为空中断
        if (TextUtils.isEmpty(body)) {
            // Nothing is sent, and since handle never runs, the table stays as it is.
            Logger.warn("没有异常日志上报");
            return;
        }
        super.run();
    }
}
