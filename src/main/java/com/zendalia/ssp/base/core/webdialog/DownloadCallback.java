/*
 * Receives download events for one URL queued from the ad page and removes that URL from the
 * owner's loadingUrls once the download finishes or fails, so the page can request it again;
 * failures are also reported through ErrorReporter.
 */
package com.zendalia.ssp.base.core.webdialog;

import com.zendalia.ssp.base.core.download.item.DownloadItem;
import com.zendalia.ssp.base.core.download.listener.DownloadActionListener;
import com.zendalia.ssp.base.core.error.ErrorReporter;

final class DownloadCallback implements DownloadActionListener {
    private AdWebView owner;
    private String url;

    DownloadCallback(AdWebView owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void onDownloadError(String errorMessage) {
        owner.loadingUrls.remove(url);
        ErrorReporter.getInstance().reportError(null, -8, errorMessage);
    }

    /**
     * Start, install and open events need no action here.
     */
    @Override
    public final void onDownloadStart(DownloadItem downloadItem) {
    }

    @Override
    public final void onDownloaded(DownloadItem downloadItem) {
        owner.loadingUrls.remove(url);
    }

    @Override
    public final void onInstalled(DownloadItem downloadItem) {
    }

    @Override
    public final void onOpened() {
    }

}
