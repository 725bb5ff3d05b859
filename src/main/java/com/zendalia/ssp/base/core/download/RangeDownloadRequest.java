/*
 * Builds the GET request for a DownloadTask. The request asks the server to send only the bytes
 * after those already saved, using the item's URL and an empty body.
 */
package com.zendalia.ssp.base.core.download;

import com.zendalia.ssp.base.core.task.PoolTask;
import com.zendalia.ssp.base.core.HttpRequest;
import com.zendalia.ssp.base.core.download.item.DownloadItem;
import com.zendalia.ssp.base.util.Logger;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * 描述：设置断点续传的请求头
 */
final class RangeDownloadRequest extends HttpRequest {

    /**
     * Shared with the owning DownloadTask; configureConnection writes localFileSize back into it.
     */
    private DownloadItem downloadInfo;

    RangeDownloadRequest(DownloadItem item) {
        super(RequestMethod.GET);
        this.downloadInfo = item;
    }

    @Override
    public final int getType() {
        return PoolTask.TaskType.PLAIN;
    }

    @Override
    public final String getName() {
        return RangeDownloadRequest.class.getSimpleName();
    }

    @Override
    protected final byte[] getBody() {
        return new byte[0];
    }

    @Override
    protected final String getUrl() throws Exception {
        return downloadInfo.getDownLoadUrl();
    }

    @Override
    protected final void configureConnection(HttpURLConnection connection) {
        // The file on disk is measured only once a total is known from an earlier attempt; with
        // total 0 the stored localFileSize is used as is.
        if (downloadInfo.getCurrentFileSize() != 0){
            File f = new File(downloadInfo.getSavePath());
            if (f.exists()) {
                Logger.error("fzapath:" + downloadInfo.getSavePath() + " length:" + f.length() +"name: " + downloadInfo.getName());
                // For example, a 3000-byte partial file yields the header "bytes=3000-".
                downloadInfo.setLocalFileSize(f.length());
            }else{
                // A missing file resets the count, so the request starts again from byte 0.
                downloadInfo.setLocalFileSize(0);
            }
        }

        connection.setRequestProperty("Range", "bytes=" + downloadInfo.getLocalFileSize() + "-");
    }
}
