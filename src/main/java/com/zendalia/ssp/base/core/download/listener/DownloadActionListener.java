/*
 * Callbacks reporting a download's lifecycle to a listener: an error message, start, download
 * finished, install finished and app opened.
 */
package com.zendalia.ssp.base.core.download.listener;

import com.zendalia.ssp.base.core.download.item.DownloadItem;

public interface DownloadActionListener {

	public void onDownloadError(String errorMessage);

	public void onDownloadStart(DownloadItem downloadItem);

	public void onDownloaded(DownloadItem downloadItem);

	public void onInstalled(DownloadItem downloadItem);

	public void onOpened();
}
