/*
 * A plain GET to a fixed URL with an empty body and no extra headers, used by DstLinkTask to
 * resolve download links.
 */
package com.zendalia.ssp.base.core.download;

import com.zendalia.ssp.base.core.task.PoolTask;
import com.zendalia.ssp.base.core.HttpRequest;

import java.net.HttpURLConnection;

/**
 * 描述：普通的请求
 */
public final class UrlRequest extends HttpRequest{
    private String url;

    public UrlRequest(String url) {
        super(RequestMethod.GET);
        this.url = url;
    }

    @Override
    public final int getType() {
        return PoolTask.TaskType.PLAIN;
    }

    @Override
    public final String getName() {
        return UrlRequest.class.getSimpleName();
    }

    @Override
    protected final byte[] getBody() {
        return new byte[0];
    }

    @Override
    protected final String getUrl() throws Exception {
        return this.url;
    }

    /**
     * Adds no headers and leaves the connection unchanged.
     */
    @Override
    protected final void configureConnection(HttpURLConnection connection) {
    }
}
