/*
 * POST request that sends the given error JSON as a UTF-8 body to the URL it was given, with no
 * extra connection settings.
 */
package com.zendalia.ssp.base.core.error;

import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.core.HttpRequest;
import com.zendalia.ssp.base.core.task.PoolTask;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

final class ErrorRequest extends HttpRequest {
    private String url;
    private String body;

    /**
     * Both values are stored as passed; a null url from ErrorReportTask is kept unchanged.
     */
    ErrorRequest(String url, String errorJson) {
        super(RequestMethod.POST);
        this.url = url;
        this.body = errorJson;

    }

    @Override
    public final int getType() {
        return PoolTask.TaskType.PLAIN;
    }

    @Override
    protected final byte[] getBody() {
        try {
            // Logs the full body at error level each time the body is read.
            Logger.error("错误信息  ：  " + body);

            return body.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected final String getUrl() throws Exception {

        return url;
    }

    @Override
    protected final void configureConnection(HttpURLConnection conn) {

    }

    @Override
    public final String getName() {
        return ErrorRequest.class.getSimpleName();
    }
}
