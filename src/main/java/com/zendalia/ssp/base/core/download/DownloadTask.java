/*
 * Downloads one item's file with resume support. prepareTask builds a RangeDownloadRequest that
 * asks for the bytes after those already saved. handle checks the reply's ETag (or the URL when
 * there is none) against the one stored on the item, appends the body to the save path and keeps
 * the item's sizes and state current. It then reports start, progress at most once a second, stop,
 * completion or failure to the optional listener. State 1 means running, 5 complete and 4 failed;
 * the loop also ends on any other state set on the item while it runs.
 */
package com.zendalia.ssp.base.core.download;

import android.text.TextUtils;

import com.zendalia.ssp.base.core.ad.task.AdTask;
import com.zendalia.ssp.base.core.HttpRequest;
import com.zendalia.ssp.base.core.HttpResponse;
import com.zendalia.ssp.base.core.download.item.DownloadItem;
import com.zendalia.ssp.base.core.download.listener.DownloadTaskListener;
import com.zendalia.ssp.base.util.FileUtils;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 描述：下载任务类
 */
public final class DownloadTask extends AdTask {
    /**
     * Shared with the RangeDownloadRequest built in prepareTask, which fills in localFileSize
     * before the request goes out; handle then reads and updates the same object.
     */
    private DownloadItem downloadInfo;

    DownloadTask(DownloadItem item) {
        this.downloadInfo = item;
    }

    @Override
    protected final HttpRequest prepareTask() {
        return new RangeDownloadRequest(downloadInfo);
    }

    @Override
    public final void handle(HttpResponse resp) throws Exception {
        // Starts empty so that a missing or failing ETag lookup falls through to the URL fallback
        // below.
        String tag = "";
        BufferedInputStream input = null;
        FileOutputStream fos = null;
        try {
            byte[] buffer;
            int length;
            // Zero makes the first chunk always pass the one-second check, so progress is reported
            // at once.
            long currentTime = 0;
            try {
                tag = resp.getConnection().getHeaderField("ETag");
            } catch (Exception e) {
                e.printStackTrace();
            }

            long contentLength = resp.getLength();
            if (TextUtils.isEmpty(tag))
                tag = downloadInfo.getDownLoadUrl();
            // A total of 0 means no earlier attempt was recorded, so the response length and this
            // tag become the reference for later resumes.
            if (downloadInfo.getCurrentFileSize() == 0) {
                downloadInfo.setCurrentFileSize(contentLength);
                downloadInfo.setETag(tag);
            } else if (!tag.equals(downloadInfo.getETag())) { //当请求头部ETag一致时可以支持断点续传
                downloadInfo.setCurrentFileSize(0);
                downloadInfo.setLocalFileSize(0);
                Logger.info("reDownLoad");
                // With both sizes back at 0, configureConnection skips reading the file length and
                // sends "bytes=0-", so the new request fetches the whole file.
                start();
                return;
            }

            // Any code other than 206, e.g. 200 when the server ignored Range, means the full body
            // is coming, so the saved count restarts at 0 and the old file is deleted below.
            if (resp.getCode() != 206) {
                downloadInfo.setLocalFileSize(0);
                downloadInfo.setCurrentFileSize(contentLength);
            }

            final File f = new File(downloadInfo.getSavePath());
            // The stream opens in append mode, so stale bytes must go before a fresh download; a
            // failed delete is only logged and writing still appends.
            if (downloadInfo.getLocalFileSize() == 0 && f.exists()) {
                boolean flag = f.delete();
                if (flag) {
                    Logger.debug("删除文件成功");
                } else {
                    Logger.error("删除文件失败");
                }
            }

            if (downloadListener != null)
                downloadListener.onDownloadStart(downloadInfo);
            downloadInfo.setCurrentState(1);
            fos = new FileOutputStream(f, true);
            input = new BufferedInputStream(resp.getInputStream());
            buffer = new byte[2048];
            // The state is checked after each 2048-byte read, so a state change made elsewhere
            // stops the download after at most one more chunk.
            while ((length = input.read(buffer)) != -1 && downloadInfo.getCurrentState() == 1) {
                fos.write(buffer, 0, length);
                downloadInfo.setLocalFileSize(downloadInfo.getLocalFileSize() + length);
                if (System.currentTimeMillis() - currentTime > 1000) { // 进度回调每秒最多一次
                    if (downloadListener != null)
                        downloadListener.onDownloadProgress(downloadInfo);
                    currentTime = System.currentTimeMillis();
                }
            }
            int status = downloadInfo.getCurrentState();
            // Statuses 3, 4 or 7 set during the loop are passed on as stopped. Otherwise success
            // needs a non-zero total equal to the bytes on disk, e.g. 5000 of 5000, and sets
            // status 5.
            if (status == 3 ||
                    status == 4 ||
                    status == 7) {
                if (downloadListener != null)
                    downloadListener.onDownloadStopped(downloadInfo);
            } else if (downloadInfo.getCurrentFileSize() != 0 && downloadInfo.getCurrentFileSize() == downloadInfo.getLocalFileSize()) {
                downloadInfo.setCurrentState(5);
                if (downloadListener != null) {
                    downloadListener.onDownloadComplete(downloadInfo);
                }
            } else {
                // For example, the stream ended at 4000 of 5000 bytes, or no total was ever known.
                reportFailure("File Size Cannot Match !");
            }
        } catch (IOException e) {
            // Only IOException is turned into a failure report; other exceptions, such as from the
            // listener, leave handle.
            reportFailure("下载失败 : " + Logger.formatThrowable(e));
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(input, fos);
        }
    }

    @Override
    public final void onError(String msg, int code) {
        Logger.error("----- onErrorReceived -----");
        Logger.error("----- eroCode : " + code);
        Logger.error("----- eroMsg : " + msg);
        reportFailure("下载失败 : eroCode : " + code + " , eroMsg : " + msg);
    }

    /**
     * Only logs; it neither changes the item's state nor notifies the listener.
     */
    @Override
    public final void finish() {
        Logger.error("----- onNetworkError -----");
    }

    /**
     * Optional; every callback is guarded by a null check.
     */
    private DownloadTaskListener downloadListener;

    /**
     * Sets state 4, shows a toast and passes the message plus the download URL to the listener.
     */
    private void reportFailure(String exception) {
        SdkUtil.showToast("下载失败，请重试");
        Logger.error("下载失败:" + exception + "\n DownloadUrl : " + downloadInfo.getDownLoadUrl());
        downloadInfo.setCurrentState(4);
        if (downloadListener != null) {
            downloadListener.onDownloadError(downloadInfo, exception + "\n DownloadUrl : " + downloadInfo.getDownLoadUrl());
        }
    }

    public final void setListener(DownloadTaskListener downloadListener) {
        this.downloadListener = downloadListener;
    }

}
