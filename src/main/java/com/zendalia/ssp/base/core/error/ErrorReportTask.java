/*
 * Sends one error JSON to the error URL, but only while errorSwitch is on. A 200 reply's body is
 * passed to updateConfig. Any other code, onError, or finish writes the JSON to error_cache
 * through saveError, so that reportCachedErrors can resend it.
 */
package com.zendalia.ssp.base.core.error;

import com.zendalia.ssp.base.SdkConfig;
import com.zendalia.ssp.base.core.ad.task.AdTask;
import com.zendalia.ssp.base.core.HttpRequest;
import com.zendalia.ssp.base.core.HttpResponse;
import com.zendalia.ssp.base.core.common.BaseMediaPlayer;

import java.io.UnsupportedEncodingException;

final class ErrorReportTask extends AdTask {
    private String errorJson;
    private String url;

    ErrorReportTask(String errorJson) {
        this.errorJson = errorJson;

        try {
            // If the encoding exception is thrown, url stays null and is passed to the request as
            // it is.
            url = SdkConfig.getErrorUrl() + BaseMediaPlayer.getCommonParams();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected final HttpRequest prepareTask() {

        return new ErrorRequest(url, errorJson);
    }

    @Override
    public final void handle(HttpResponse response) throws Exception {
        // Only the status code is checked; a 200 reply with an unreadable body still counts as
        // delivered.
        if (response.getCode() != 200) {
            ErrorReporter.getInstance().saveError(errorJson);
        } else {
            String result = response.getString();
            ErrorReporter.getInstance().updateConfig(result);
        }
    }

    @Override
    public final void onError(String errMsg, int errCode) {
        // Both errors and finish cache the JSON, so a failed send is kept instead of dropped.
        ErrorReporter.getInstance().saveError(errorJson);

    }

    @Override
    public final void finish() {
        ErrorReporter.getInstance().saveError(errorJson);
    }

    @Override
    public final void start() {
        // While the switch is off, the JSON is neither sent nor cached.
        if (!ErrorReporter.errorSwitch) {
            return;
        }
        super.start();

    }
}
