/*
 * Routes each URL the ad web view tries to open and shows or hides the owner's error view as pages
 * load. Phone and SMS links open the system dialer or messaging screen. Other non-web schemes are
 * parsed as intents and started outside the app. Web links stay in the web view. onPageStarted
 * resets errorCode to 200, onReceivedError overwrites it, and onPageFinished hides the error view
 * only if no error arrived in between. Start and finish are also passed on to the owner's
 * listener, if one is set.
 */
package com.zendalia.ssp.base.core.webdialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zendalia.ssp.base.util.Logger;

import java.net.URISyntaxException;

/**
 *
 * 自定义WebViewClient
 */
final class AdWebViewClient extends WebViewClient {

    private AdWebView owner;
    /**
     * 200 while the current load has no error; otherwise the last code passed to onReceivedError.
     */
    private int errorCode;

    AdWebViewClient(AdWebView owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.info("shouldOverrideUrlLoading   :   " + url);
        if (url.startsWith("tel:")) { // 电话
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            // With no context, nothing is started, but true is still returned, so the web view
            // never tries to load the tel: URL itself.
            if (owner.context != null) {
                owner.context.startActivity(intent);
            }
            return true;
        } else if (url.startsWith("smsto:") || url.startsWith("sms:")) { // 短信
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (owner.context != null) {
                owner.context.startActivity(intent); // 打开系统发短信界面
            }
            return true;
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            try {
                WebView.HitTestResult hitTestResult = view.getHitTestResult();
                // A tapped link is loaded into the same view by hand and consumed. A navigation
                // with no hit-test target, such as a redirect, returns false so the web view
                // follows it itself. Any other case also falls through to false.
                if (hitTestResult.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                    Logger.debug("shouldOverrideUrlLoading    超链     ：   " + url);
                    view.loadUrl(url);
                    return true;
                } else if (hitTestResult.getType()
                        == WebView.HitTestResult.UNKNOWN_TYPE) {
                    Logger.debug("shouldOverrideUrlLoading     302    ：   " + url);
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        } else {
            // Any scheme other than tel, sms, smsto, http and https ends here and always returns
            // true, so the web view never loads it even when no app handles it.
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component and selector, with the browsable category added, means
                // the intent can only reach activities whose filters accept it, not a class named
                // inside the URL.
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // If no activity resolves, the link is silently dropped.
                if (owner.context.getPackageManager().resolveActivity(intent,
                        PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    owner.context.startActivity(intent); // 可以接收外部启动
                }
            } catch (ActivityNotFoundException e) {
                Log.w("DeepLink NotFound  :  ", url);
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
                Log.w("DeepLink NotFound  :  ", url);
            }
            return true;
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger.debug("onPageStarted     页面开始加载    ：   " + url);
        // Resets the error state at every load, so an error from an earlier page does not keep the
        // error view up.
        errorCode = 200;
        if (owner.listener != null) {
            owner.listener.onPageStarted();
        }
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        Logger.debug("onPageFinished     页面加载完成    ：   " + url);
        // A page that failed keeps its error view visible even after it finishes.
        if (errorCode == 200) {
            owner.errorView.setVisibility(View.INVISIBLE);
        }
        if (owner.listener != null) {
            owner.listener.onPageFinished();
        }
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description,
                                      String failingUrl) {
        this.errorCode = errorCode;
        // Shown at once; it is hidden again only by a later load that finishes with errorCode
        // still at 200.
        owner.errorView.setVisibility(View.VISIBLE);
        Logger.info("onReceivedError() \n errorCode:" + errorCode + "\n description"
                + description + "\n failingUrl" + failingUrl);
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Any certificate error cancels the load, and it is not proceeded with.
        handler.cancel();
    }

}
