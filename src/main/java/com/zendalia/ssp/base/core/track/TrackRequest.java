/*
 * GET request with an empty body that sends each URL of a set in turn. urlInfo holds the current
 * URL and an optional Host header value, which getUrl and configureConnection read. TrackSendTask
 * uses getUrl and isLastUrl in its callbacks to know which URL failed and when the batch is done.
 */
package com.zendalia.ssp.base.core.track;

import android.text.TextUtils;

import com.zendalia.ssp.base.core.HttpRequest;
import com.zendalia.ssp.base.core.task.PoolTask;
import com.zendalia.ssp.base.util.BitmapUtil;

import java.net.HttpURLConnection;
import java.util.Set;

/**
 * 监播请求
 *
 */
final class TrackRequest extends HttpRequest {
    private Set<String> urls;
    /**
     * Set just before the final URL's request runs and never reset, so anything checking it after
     * that point sees true.
     */
    private boolean lastUrlSent = false;

    TrackRequest(Set<String> urls) {
        super(HttpRequest.RequestMethod.GET);
        this.urls = urls;
        initialize();
    }


    @Override
    protected final byte[] getBody() {
        return new byte[0];
    }

    @Override
    public final int getType() {
        return PoolTask.TaskType.PLAIN;
    }

    @Override
    protected final String getUrl() {
        return urlInfo.url;
    }

    @Override
    protected final void configureConnection(HttpURLConnection conn) {
        // Without a desc value, the connection keeps the Host taken from the URL itself.
        if (TextUtils.isEmpty(urlInfo.desc)) {
            return;
        }
        conn.setRequestProperty("Host", urlInfo.desc);
    }

    @Override
    public final String getName() {
        return TrackRequest.class.getSimpleName();
    }

    @Override
    public final void run() {
        // Sends one request per URL in turn, swapping urlInfo so getUrl and configureConnection use the
        // current one. An empty set sends nothing and leaves lastUrlSent false.
        int index = 0;
        for (String url : urls) {
            urlInfo = new BitmapUtil();
            // Trimmed so surrounding whitespace in a stored or supplied URL never reaches the
            // connection.
            urlInfo.url = url.trim();
            index++;
            if (index == urls.size()) {
                lastUrlSent = true;
            }
            super.run();
        }
    }

    final boolean isLastUrl() {
        return lastUrlSent;
    }
}
