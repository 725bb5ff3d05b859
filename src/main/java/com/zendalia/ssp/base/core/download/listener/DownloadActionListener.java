package com.zendalia.ssp.base.core.download.listener;

import com.zendalia.ssp.base.core.download.item.DownloadItem;

public interface DownloadActionListener {

	public void onPackageAdded(String packageName);

	public void onInstallRequested(DownloadItem downloadItem);

	public void onOpenRequested(DownloadItem downloadItem);

	public void onCancelRequested(DownloadItem downloadItem);

	public void onConnectivityChanged();
}
