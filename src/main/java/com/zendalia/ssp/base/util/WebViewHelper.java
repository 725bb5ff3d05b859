/*
 * Configures a WebView for ad pages and routes the page's file downloads into DownloadTaskManager.
 * setupWebView stores the context, applies the settings, and installs WebViewClientImpl and a
 * download listener. The listener and each DownloadCallback share downloadingUrls: the listener
 * adds a URL when it enqueues it, and the callback removes it when that download fails or
 * completes. Tracking URL lists from the AdRequest are copied onto each DownloadItem as strings.
 */
package com.zendalia.ssp.base.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zendalia.ssp.base.SdkConfig;
import com.zendalia.ssp.base.core.download.DownloadTaskManager;
import com.zendalia.ssp.base.core.download.item.DownloadItem;
import com.zendalia.ssp.base.core.request.json.AdRequest;

import java.util.Arrays;
import java.util.HashSet;

public final class WebViewHelper {

    /**
     * Set by setupWebView and passed to DownloadTaskManager by the download listener; null until
     * setupWebView runs.
     */
    private Context mContext;

    public WebViewHelper() {
    }

    /**
     * URLs with a download in progress. The field is package-private so that DownloadCallback can
     * remove entries. A URL listed here gets a toast instead of a second download. It is a plain
     * HashSet with no locking.
     */
    HashSet<String> downloadingUrls = new HashSet<String>();

    /**
     * Turns on WebView content debugging, but only in an app built as debuggable.
     */
    public static void enableDebuggingIfDebuggable(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setupWebView(Context context, WebView webView, final AdRequest adRequest) {
        mContext = context;
        final WebSettings settings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an https page load some http content, such as images.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        settings.setSupportZoom(true); // 支持缩放
        settings.setJavaScriptEnabled(true); // 启用JS脚本
        settings.setJavaScriptCanOpenWindowsAutomatically(true); // 自动打开窗口
        settings.setBuiltInZoomControls(true); // 启用内置缩放控件
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true); // 可任意比例缩放
        settings.setLoadWithOverviewMode(true); // setUseWideViewPort方法设置webview推荐使用的窗口。setLoadWithOverviewMode方法是设置webview加载的页面的模式。
        settings.setBlockNetworkImage(false); // 解决图片不显示
        enableDebuggingIfDebuggable(context);
        settings.setDomStorageEnabled(true);
        // 20 * 1024 * 1024 = 20971520 bytes for the app cache, kept under the app's cache
        // directory.
        long databaseQuota = 20 * 1024 * 1024;
        settings.setAppCacheMaxSize(databaseQuota);
        String appCachePath = context.getCacheDir().getAbsolutePath();
        settings.setAppCachePath(appCachePath);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);

        webView.setWebViewClient(new WebViewClientImpl(this, adRequest));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setHorizontalScrollBarEnabled(false);// 水平不显示
        webView.setVerticalScrollBarEnabled(false); // 垂直不显示

        webView.setDownloadListener(new DownloadListener() {
            // One per listener, so one per setupWebView call. It is null until the first accepted
            // download, then rebuilt from the last enqueued URL and its length.
            private SdkConfig cfg;

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimeType, long contentLength) {
                Logger.error("fza" + "downloadUrl:" + url);
                // Empty URLs and downloads whose length is 0 or negative, as sent when the size is
                // unknown, are ignored without any message.
                if (!TextUtils.isEmpty(url) && contentLength > 0) {
                    if (downloadingUrls.contains(url)) {
                        SdkUtil.showToast("正在下载中...");
                        return;
                    }
                    // A URL equal to cfg's URL first checks whether cfg's package is installed and
                    // opens it instead of downloading. If the package is not installed, the branch
                    // runs the same enqueue steps as the else branch.
                    if (cfg != null && url.equals(cfg.getUrl())) {
                        String packageName = cfg.getPackageName();
                        if (DownloadTaskManager.getInstance(mContext).isAppInstalled(packageName)) {
                            if (DownloadTaskManager.getInstance(mContext).openApp(packageName, -1)) {
                                Logger.info("WebView 打开 已安装 app--->" + packageName);
                            }
                        } else {
                            // Marked before enqueueing, so a second tap on the same link during
                            // this download hits the toast above.
                            downloadingUrls.add(url);
                            DownloadItem item = new DownloadItem();
                            // The item name comes from CacheKeys.toKey on the untrimmed URL, while
                            // the download uses the trimmed one. The set and the callback keep the
                            // untrimmed form, so they match the URL this listener receives next
                            // time.
                            item.setName(CacheKeys.toKey(url));
                            item.setDownLoadUrl(url.trim());
                            // The click tracker is attached only when clickTrackMode is 4.
                            if (adRequest.clickTrackMode == 4) {
                                item.setClickTracker(Arrays.toString(adRequest.getTrackingUrls(1).toArray()));
                            }
                            // Each tracker list is flattened by Arrays.toString, so URLs a and b
                            // become the single string "[a, b]", and an empty list becomes "[]".
                            item.setDownloadedTracker(Arrays.toString(adRequest.getTrackingUrls(3).toArray()));
                            item.setInstalledTracker(Arrays.toString(adRequest.getTrackingUrls(4).toArray()));
                            item.setOpenTracker(Arrays.toString(adRequest.getTrackingUrls(5).toArray()));
                            item.setListener(new DownloadCallback(WebViewHelper.this, url));
                            DownloadTaskManager.getInstance(mContext).enqueue(item);
                            // Recorded after enqueueing, so only the latest accepted URL can match
                            // cfg on a later tap.
                            cfg = new SdkConfig(url, contentLength);
                        }
                    } else {
                        // Same steps as the branch above, for any URL that does not match cfg.
                        downloadingUrls.add(url);
                        DownloadItem item = new DownloadItem();
                        item.setName(CacheKeys.toKey(url));
                        item.setDownLoadUrl(url.trim());
                        if (adRequest.clickTrackMode == 4) {
                            item.setClickTracker(Arrays.toString(adRequest.getTrackingUrls(1).toArray()));
                        }
                        item.setDownloadedTracker(Arrays.toString(adRequest.getTrackingUrls(3).toArray()));
                        item.setInstalledTracker(Arrays.toString(adRequest.getTrackingUrls(4).toArray()));
                        item.setOpenTracker(Arrays.toString(adRequest.getTrackingUrls(5).toArray()));
                        item.setListener(new DownloadCallback(WebViewHelper.this, url));
                        DownloadTaskManager.getInstance(mContext).enqueue(item);
                        cfg = new SdkConfig(url, contentLength);
                    }
                }
            }
        });
    }

}
