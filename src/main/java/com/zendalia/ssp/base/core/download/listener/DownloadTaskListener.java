package com.zendalia.ssp.base.core.download.listener;

import com.zendalia.ssp.base.core.download.item.DownloadItem;

public interface DownloadTaskListener {

	 void onDownloadStart(DownloadItem item);

	 void  onDownloadPause(DownloadItem item);

	 void onDownloadContinue(DownloadItem item);

	 void onDownloadComplete(DownloadItem item);
	
	 void onDownloadError( DownloadItem item, String errorMessage);

}
