/*
 * Builds the view tree shown inside the ad dialog: a WebView inset above a bottom toolbar of back,
 * forward, refresh and close buttons, plus a hidden full-screen error overlay with a reload icon,
 * all stacked in one FrameLayout that getRootLayout hands to the dialog. Toolbar and overlay taps
 * are routed through onClick by view tag, and close or destroy call back into the Listener.
 * Downloads started by pages are queued through DownloadTaskManager, and loadingUrls holds the
 * URLs in flight. DownloadCallback removes URLs from that list and ProgressChromeClient adds a
 * progress bar to the root, which is why those fields are package-visible.
 */
package com.zendalia.ssp.base.core.webdialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zendalia.ssp.base.SdkConfig;
import com.zendalia.ssp.base.core.download.DownloadTaskManager;
import com.zendalia.ssp.base.core.download.item.DownloadItem;
import com.zendalia.ssp.base.util.BitmapUtil;
import com.zendalia.ssp.base.util.CacheKeys;
import com.zendalia.ssp.base.util.FileUtils;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtil;
import com.zendalia.ssp.base.util.WebViewHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 *
 * 打开的广告页面
 */
public final class AdWebView implements View.OnClickListener {

    /**
     * Order matters: onClick dispatches on indexes 0 to 3, and the last entry gets no divider in
     * the toolbar. Each string is both a view tag and the name of the asset file read in
     * createToolbar, so the two must match.
     */
    private static final String[] buttonTags = new String[]{"back", "forward", "refesh",
            "close"};
    private WebView webView;
    Context context;
    ViewGroup errorView;
    ViewGroup rootLayout;
    ProgressBar progressBar;
    int toolbarHeight;
    Listener listener;
    /**
     * URLs enqueued for download that have not yet finished or failed; a URL present here is not
     * enqueued a second time.
     */
    ArrayList<String> loadingUrls = new ArrayList<String>();

    AdWebView(Context context, Listener listener) {
        // The toolbar height is 14% of the first value from SdkUtil.getScreenSize; for example
        // 1080 gives (int) 151.2 = 151 pixels, and the other sizes in this class scale from it.
        toolbarHeight = (int) (SdkUtil.getScreenSize(context, true)[0] * 0.14);
        this.listener = listener;
        try {
            this.context = context;
            FrameLayout frameLayout = new FrameLayout(this.context);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // A bottom margin equal to toolbarHeight keeps the page clear of the toolbar, which is
            // pinned to the bottom with that same height.
            layoutParams.setMargins(0, 0, 0, this.toolbarHeight);
            FrameLayout webViewContainer = new FrameLayout(this.context);
            webView = new WebView(this.context);
            webView.setInitialScale(0);
            WebViewClient webViewClient = new AdWebViewClient(this);
            WebChromeClient progressChromeClient = new ProgressChromeClient(this);
            WebSettings settings = webView.getSettings();
            // Mixed content mode exists only from Lollipop on; always-allow lets HTTPS pages load
            // HTTP resources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            settings.setSupportZoom(true);
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setBuiltInZoomControls(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setBlockNetworkImage(false);
            WebViewHelper.enableDebuggingIfDebuggable(this.context);
            settings.setDomStorageEnabled(true);
            settings.setAppCacheMaxSize(5 * 1024 * 1024);
            settings.setAppCachePath(this.context.getCacheDir().getAbsolutePath());
            settings.setAllowFileAccess(true);
            settings.setAppCacheEnabled(true);
            //分辨率适配
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager manager = (WindowManager) webView.getContext().getSystemService(
                    Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(metrics);
            int scale = metrics.densityDpi;
            // High, extra-high and TV densities use FAR, medium uses MEDIUM and low uses CLOSE;
            // any other density, such as extra-extra-high, keeps the WebView default.
            if (scale == DisplayMetrics.DENSITY_HIGH) {
                settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            } else if (scale == DisplayMetrics.DENSITY_MEDIUM) {
                settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            } else if (scale == DisplayMetrics.DENSITY_LOW) {
                settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
            } else if (scale == DisplayMetrics.DENSITY_XHIGH) {
                settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            } else if (scale == DisplayMetrics.DENSITY_TV) {
                settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            }
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(progressChromeClient);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.setDownloadListener(new DownloadListener() {
                // Belongs to this single listener, so it remembers only the most recently queued
                // URL.
                private SdkConfig lastConfig;

                public final void onDownloadStart(String url, String userAgent, String contentDisposition,
                                                  String mimetype, long contentLength) {
                    // Downloads with an empty URL or with a content length of zero or less are
                    // ignored.
                    if (!TextUtils.isEmpty(url) && contentLength > 0) {
                        // A URL that is still downloading only shows a toast instead of being
                        // queued twice.
                        if (loadingUrls.contains(url)) {
                            SdkUtil.showToast("正在下载...");
                            return;
                        }
                        // When the last queued URL is requested again after its download ended,
                        // the package named by lastConfig is opened if it is installed; in either
                        // case nothing is downloaded again.
                        if (lastConfig != null && url.equals(lastConfig.getUrl())) {
                            String packageName = lastConfig.getPackageName();
                            if (DownloadTaskManager.getInstance(context).isAppInstalled(packageName)
                                    && DownloadTaskManager.getInstance(context).openApp(packageName, -1)) {
                                Logger.info("WebView 打开 已安装 app--->" + packageName);
                            }
                        } else {
                            // The URL is recorded before enqueueing, so a download callback fired
                            // during enqueue still finds it to remove.
                            loadingUrls.add(url);
                            DownloadTaskManager.getInstance(context)
                                    .enqueue(createDownloadItem(url));
                            lastConfig = new SdkConfig(url, contentLength);
                        }
                    }
                }
            });
            webViewContainer.addView(webView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Children draw in the order they are added: the web container first, then the error
            // overlay above it, then the toolbar; ProgressChromeClient later adds its bar last.
            frameLayout.addView(webViewContainer, layoutParams);
            frameLayout.addView(createErrorView(),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            frameLayout.addView(createToolbar(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    this.toolbarHeight, Gravity.BOTTOM));
            // Set only when every step succeeds; an IOException from the toolbar assets leaves it
            // null.
            rootLayout = frameLayout;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    private View createErrorView() {
        try {
            // The overlay starts INVISIBLE and covers the whole root; its icon is tagged hj_error
            // so that onClick treats a tap on it as a reload.
            errorView = new FrameLayout(context);
            errorView.setBackgroundColor(Color.parseColor("#ffffff"));
            errorView.setVisibility(View.INVISIBLE);
            ImageView refreshIcon = new ImageView(this.context);
            refreshIcon.setOnClickListener(this);
            refreshIcon.setTag("hj_error");
            InputStream in = this.context.getAssets().open(String.format("zendalia_ad/%s.png", "hj_error"));
            Drawable drawable = Drawable.createFromStream(in, "hj_error");
            FileUtils.closeQuietly(in);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                refreshIcon.setBackgroundDrawable(drawable);
            } else {
                refreshIcon.setBackground(drawable);
            }
            // The icon side is four times toolbarHeight, for example 151 << 2 = 604 pixels,
            // centred in the overlay.
            int iconWidth = this.toolbarHeight << 2;
            this.errorView.addView(refreshIcon, new FrameLayout.LayoutParams(iconWidth, iconWidth,
                    Gravity.CENTER));
        } catch (IOException e) {
            // A failure to read the asset is only printed; the overlay is still returned, without
            // the icon attached.
            e.printStackTrace();
        }

        return this.errorView;
    }

    // 图片可到assets目录下下面找到
    // zendalia_ad/back.png
    // zendalia_ad/forward.png
    // zendalia_ad/refesh.png
    // zendalia_ad/close.png
    @SuppressLint("NewApi")
    private View createToolbar() throws IOException {
        LinearLayout toolbar = new LinearLayout(context);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < 4; i++) {
            FrameLayout button = new FrameLayout(context);
            button.setTag(buttonTags[i]);
            int normalColor = Color.rgb(0xf8, 0xf7, 0xf7);
            int pressedColor = Color.rgb(0xe2, 0xe2, 0xe2);
            GradientDrawable normalBg = BitmapUtil.createStrokedDrawable(normalColor,
                    normalColor);
            GradientDrawable pressedBg = BitmapUtil.createStrokedDrawable(pressedColor,
                    pressedColor);
            StateListDrawable sbg = new StateListDrawable();
            // StateListDrawable uses the first state set that matches, so the pressed entry must
            // come before the plain enabled one; the empty set is the fallback for a disabled
            // button.
            sbg.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
                    pressedBg); // 按下的背景图
            sbg.addState(new int[]{android.R.attr.state_enabled}, normalBg); // 选择器
            sbg.addState(new int[]{}, normalBg); // 默认背景图
            // setBackgroundDrawable is used up to Jelly Bean and setBackground on later releases.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                button.setBackgroundDrawable(sbg);
            } else {
                button.setBackground(sbg);
            }
            button.setOnClickListener(this);
            // Every button gets zero width and the same weight, so the four buttons split the
            // toolbar width equally.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 4);
            button.setLayoutParams(layoutParams);
            toolbar.addView(button);
            ImageView icon = new ImageView(context);
            // An IOException here propagates to the constructor and aborts the whole layout.
            InputStream in = this.context.getAssets().open(String.format("zendalia_ad/%s.png", buttonTags[i]));
            Drawable drawable = Drawable.createFromStream(in, buttonTags[i]);
            FileUtils.closeQuietly(in);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                icon.setBackgroundDrawable(drawable);
            } else {
                icon.setBackground(drawable);
            }
            // Icons are half the toolbar height, for example 75 pixels when the toolbar is 151.
            int iconWidth = (int) (this.toolbarHeight * 0.5);
            button.addView(icon, new FrameLayout.LayoutParams(iconWidth, iconWidth, Gravity.CENTER));
            // Each button except the last (close) gets a 1-pixel divider at its end edge, 80% of
            // the toolbar height, for example 120 pixels.
            if (i != 3) {
                View divider = new View(context);
                divider.setBackgroundColor(Color.parseColor("#d5d4d4"));
                button.addView(divider, new FrameLayout.LayoutParams(1, (int) (this.toolbarHeight * 0.8),
                        Gravity.END | Gravity.CENTER_VERTICAL));
            }
        }
        return toolbar;
    }

    // 下载任务完成或失败时从 loadingUrls 中移除
    private DownloadItem createDownloadItem(String url) {
        DownloadItem item = new DownloadItem();
        item.setName(CacheKeys.toKey(url));
        item.setDownLoadUrl(url.trim());
        // The callback keeps the untrimmed URL, the same string stored in loadingUrls, so removal
        // matches; only the download address is trimmed.
        item.setListener(new DownloadCallback(this, url));
        return item;
    }

    public final View getRootLayout() {
        return rootLayout;
    }

    public final void loadUrl(String url) {
        // A null WebView, left by failed construction, or an empty URL is ignored; history is
        // cleared before each load.
        if (webView != null && !TextUtils.isEmpty(url)) {
            webView.clearHistory();
            webView.loadUrl(url);
        }
    }

    /**
     * Back and forward move through history only when that is possible, refresh and the error icon
     * both reload, and close asks the listener to dismiss.
     */
    public final void onClick(View view) {
        String tag = (String) view.getTag();
        if (buttonTags[0].equals(tag)) {
            goBack();
        } else if (buttonTags[1].equals(tag)) {
            if (webView != null && webView.canGoForward()) {
                webView.goForward();
            }
        } else if (buttonTags[2].equals(tag) || "hj_error".equals(tag)) {
            if (webView != null) {
                webView.reload();
            }
        } else if (buttonTags[3].equals(tag)) {
            if (listener != null) {
                listener.dismiss();
            }
        }
    }

    /**
     * Returns whether a step back happened; AdDialog's Back-key handler relies on false to let the
     * dialog close.
     */
    final boolean goBack() {
        if (this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Asks the listener to dismiss before destroying the WebView; when this is reached from
     * AdDialog.onDismiss, that dismiss has already happened.
     */
    final void destroy() {
        if (listener != null) {
            listener.dismiss();
        }
        if (this.webView != null) {
            webView.destroy();
        }
    }

    /**
     * Implemented by AdDialog; dismiss is called from the close button and from destroy.
     */
    public interface Listener {
        void onPageStarted();

        void onPageFinished();

        void dismiss();
    }
}
