package com.zendalia.ssp.base.core.download.listener;

public interface DownloadProgressListener {
  void onProgressUpdate(int percent);
  void onFileSaved(String filePath, String fileName);

}
