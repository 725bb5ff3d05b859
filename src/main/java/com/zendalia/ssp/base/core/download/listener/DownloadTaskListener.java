/*
 * Callbacks for one download task's progress: start, progress updates, completion, stop and
 * errors, each given the affected DownloadItem.
 */
package com.zendalia.ssp.base.core.download.listener;

import com.zendalia.ssp.base.core.download.item.DownloadItem;

public interface DownloadTaskListener {

	 void onDownloadStart(DownloadItem item);

	 void  onDownloadProgress(DownloadItem item);

	 void onDownloadComplete(DownloadItem item);

	 void onDownloadStopped(DownloadItem item);
	
	 void onDownloadError( DownloadItem item, String errorMessage);

}
