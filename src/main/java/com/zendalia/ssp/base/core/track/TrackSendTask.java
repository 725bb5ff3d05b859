/*
 * Runs one TrackRequest for a set of tracking URLs and tracks the outcome per URL. handle, finish
 * and onError each mark failure, save the current URL through saveTrack and report error code -11.
 * Once the last URL is handled, a batch with no failures notifies the callback. A batch not loaded
 * from storage then triggers sendStoredTracks.
 */
package com.zendalia.ssp.base.core.track;

import com.zendalia.ssp.base.core.ad.listener.TrackerTaskListener;
import com.zendalia.ssp.base.core.ad.task.AdTask;
import com.zendalia.ssp.base.core.HttpRequest;
import com.zendalia.ssp.base.core.HttpResponse;
import com.zendalia.ssp.base.core.error.ErrorInfo;
import com.zendalia.ssp.base.core.error.ErrorReporter;
import com.zendalia.ssp.base.util.Logger;

import java.util.Set;

/**
 * 发送监播
 */
final class TrackSendTask extends AdTask {
    private TrackerTaskListener callback;
    private TrackRequest request;
    /**
     * Starts true and only ever turns false, so one failing URL blocks the callback for the whole
     * batch.
     */
    private boolean success = true;
    /**
     * True for batches read back from the trackers table; these skip sendStoredTracks, so a stored
     * resend never reloads the table itself.
     */
    private boolean fromStore = false;

    TrackSendTask(Set<String> tracks, TrackerTaskListener callback,
            boolean fromStore) {
        this.callback = callback;
        this.fromStore = fromStore;
        this.request = new TrackRequest(tracks);
    }

    @Override
    protected final HttpRequest prepareTask() {
        return request;
    }

    @Override
    public final void handle(HttpResponse response) throws Exception {
        // Codes below 300 count as success: 204 passes, while 302 or 404 fail.
        if (response.getCode() < 300) {
            success &= true;
        } else {
            Logger.error("  httpCode：" + response.getCode());
            reportFailure("监播发送失败 ,   httpCode：" + response.getCode() + " , URL："
                    + request.getUrl());
            success = false;
        }
        // Responses for earlier URLs stop here; only the last URL decides the callback and the
        // stored-track resend.
        if (!request.isLastUrl()) {
            return;
        }
        if (success) {
            if (null != callback) {
                callback.onComplete();
            }
        }
        if (!fromStore) {
            TrackManager.getInstance().sendStoredTracks();
        }
    }

    @Override
    public final void finish() {
        reportFailure("监播发送失败,网络错误，URL：" + request.getUrl());
        success = false;
    }

    @Override
    public final void onError(String msg, int errorCode) {
        reportFailure("监播发送失败, error_msg : " + msg + "  \nURL："
                + request.getUrl());
        success = false;
        // Unlike handle, this path never fires the callback, even when the last URL errors.
        if (!fromStore && request.isLastUrl()) {
            TrackManager.getInstance().sendStoredTracks();
        }
    }

    private void reportFailure(String msg) {
        // Saves the URL current at failure time, so it is retried on the next stored resend if
        // still within expireDuration.
        TrackManager.getInstance().saveTrack(request.getUrl());
        ErrorReporter.getInstance().reportError(new ErrorInfo(),
                -11, msg);
    }
}
