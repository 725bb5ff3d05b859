/*
 * Callbacks reporting an integer error code, or a resolved destination link with its click id.
 */
package com.zendalia.ssp.base.core.download.listener;

public interface DownloadProgressListener {
  void onError(int code);
  void onLinkResolved(String dstLink, String clickId);

}
