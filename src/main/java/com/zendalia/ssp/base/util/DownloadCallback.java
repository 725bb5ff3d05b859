/*
 * Download listener tied to one URL and one WebViewHelper. It logs each download event. When a
 * download fails or finishes, it takes its URL out of the helper's downloadingUrls set so the same
 * link can start again, and it passes failures to ErrorReporter.
 */
package com.zendalia.ssp.base.util;

import com.zendalia.ssp.base.core.download.item.DownloadItem;
import com.zendalia.ssp.base.core.download.listener.DownloadActionListener;
import com.zendalia.ssp.base.core.error.ErrorReporter;

final class DownloadCallback implements DownloadActionListener {
    private String url;

    DownloadCallback(WebViewHelper webViewHelper, String url) {
        this.owner = webViewHelper;
        this.url = url;
    }

    private WebViewHelper owner;

    @Override
    public void onDownloadError(String errorMessage) {
        Logger.error("fza" + "onDownloadError:");
        // Freeing the URL lets a retry through; without this the helper would keep answering the
        // link with its in-progress toast.
        owner.downloadingUrls.remove(this.url);

        ErrorReporter.getInstance().reportError(null, -8, errorMessage);
    }

    @Override
    public void onDownloadStart(DownloadItem items) {
        Logger.error("fza" + "onDownloadStart:");
    }

    @Override
    public void onDownloaded(DownloadItem items) {
        Logger.error("fza" + "onDownloaded:" + this.url);
        owner.downloadingUrls.remove(this.url);
    }

    @Override
    public void onInstalled(DownloadItem items) {
        Logger.error("fza" + "onInstalled:" + this.url);
    }

    @Override
    public void onOpened() {
        Logger.error("fza" + "onOpened:" + this.url);
    }

}
