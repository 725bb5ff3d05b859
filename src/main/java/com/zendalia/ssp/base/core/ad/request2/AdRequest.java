/*
 * Builds the HTTP GET that fetches ads for one RequestParams, which AdLoader creates in
 * prepareTask. The request JSON is encrypted with the device CUID, URL-encoded and placed into the
 * SdkConfig ad URL template, then common parameters are appended; no body or extra connection
 * settings are sent.
 */
package com.zendalia.ssp.base.core.ad.request2;

import com.zendalia.ssp.base.SdkConfig;
import com.zendalia.ssp.base.core.request.json.RequestJsonBuilder;
import com.zendalia.ssp.base.core.request.json.RequestParams;
import com.zendalia.ssp.base.core.common.BaseMediaPlayer;
import com.zendalia.ssp.base.core.task.PoolTask;
import com.zendalia.ssp.base.core.HttpRequest;
import com.zendalia.ssp.base.util.CacheKeys;
import com.zendalia.ssp.base.util.CuidProvider;
import com.zendalia.ssp.base.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

final class AdRequest extends HttpRequest {
    private RequestParams adParameter;

    AdRequest(RequestParams requestParams) {
        super(RequestMethod.GET);
        this.adParameter = requestParams;
    }

    @Override
    public final int getType() {
        // Reported to the task pool as a REPLACEABLE task.
        return PoolTask.TaskType.REPLACEABLE;
    }

    @Override
    public final String getName() {
        return AdRequest.class.getSimpleName() + "  :  " + this.adParameter.adSlotId;
    }

    @Override
    protected final void configureConnection(HttpURLConnection httpURLConnection) {
    }

    @Override
    protected final String getUrl() throws UnsupportedEncodingException {
        String encrypted;
        try {
            String json = RequestJsonBuilder.buildRequestJson(this.adParameter);
            Logger.debug("  request json  :  " + json);
            encrypted = CacheKeys.encrypt(CuidProvider.getCuid(), json);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building or encrypting the JSON yields an empty URL rather than an
            // exception.
            return "";
        }
        // The encrypted text is URL-encoded as UTF-8 before formatting, so characters such as + or
        // / stay intact in the query.
        return String.format(SdkConfig.getAdUrl(), URLEncoder.encode(encrypted, "UTF-8")) + BaseMediaPlayer.getCommonParams();
    }

    @Override
    protected final byte[] getBody() {
        return new byte[0];
    }
}
