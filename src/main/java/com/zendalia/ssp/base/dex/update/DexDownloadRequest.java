/*
 * A GET request whose URL is the dex_url stored in the ad-info preferences. It adds no connection
 * settings and sends an empty body. The task is typed REPLACEABLE and named after its class.
 */
package com.zendalia.ssp.base.dex.update;

import android.content.SharedPreferences;

import com.zendalia.ssp.base.core.task.PoolTask;
import com.zendalia.ssp.base.core.HttpRequest;
import com.zendalia.ssp.base.util.SdkUtil;

import java.net.HttpURLConnection;

final class DexDownloadRequest extends HttpRequest {

    DexDownloadRequest() {
        super(HttpRequest.RequestMethod.GET);
    }

    @Override
    protected final String getUrl() throws Exception {
        SharedPreferences preferences = SdkUtil.getAdInfoPrefs();
        // With no stored entry the URL is an empty string.
        String url = preferences.getString("dex_url", "");
        return url;
    }

    @Override
    protected final void configureConnection(HttpURLConnection conn) {
    }

    @Override
    protected final byte[] getBody() {
        return new byte[0];
    }

    @Override
    public final int getType() {
        return PoolTask.TaskType.REPLACEABLE;
    }

    @Override
    public final String getName() {
        return DexDownloadRequest.class.getSimpleName();
    }
}
