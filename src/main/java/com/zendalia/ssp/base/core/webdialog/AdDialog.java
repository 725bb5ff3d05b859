/*
 * Shows an ad landing page full-screen in an AlertDialog whose content is the root layout built by
 * AdWebView, and relays dialog and page events to a ClickAdListener as state codes: 1 when shown,
 * 3 when a page starts, 4 when it finishes and 2 when dismissed. Depending on the request's
 * clickTrackMode, click tracking is sent once, either at page start (mode 1) or at page finish
 * (mode 2), and clickReported stops any repeat. Dismissing the dialog destroys the web view. Call
 * setCallback before showUrl to receive the show event.
 */
package com.zendalia.ssp.base.core.webdialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zendalia.ssp.base.core.ad.listener.ClickAdListener;
import com.zendalia.ssp.base.core.track.TrackManager;
import com.zendalia.ssp.base.core.request.json.AdRequest;
import com.zendalia.ssp.base.util.Logger;

/**
 *
 * 打开的广告页面的容器
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class AdDialog implements DialogInterface.OnDismissListener, DialogInterface.OnKeyListener,
        DialogInterface.OnShowListener, AdWebView.Listener {
    private ClickAdListener callback;
    private Context context;
    private AlertDialog dialog;
    private AdWebView webView;
    /**
     * Shared with the click-tracking checks, which set its clickReported flag so tracking goes out
     * at most once per request.
     */
    private AdRequest mAd;

    public AdDialog(Context context, AdRequest request) {
        this.context = context;
        this.mAd = request;
        // A failure while building the web view or the dialog is only printed and leaves dialog
        // null, which makes showUrl do nothing.
        try {
            webView = new AdWebView(this.context, this);
            dialog = new AlertDialog.Builder(this.context).create();
            dialog.setOnKeyListener(this);
            dialog.setOnShowListener(this);
            dialog.setOnDismissListener(this);
            // Window features must be requested before any content is set, and content is only set
            // later in showUrl.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showUrl(String url) {
        // A finishing Activity can no longer host a new window, so showing is skipped.
        if (context != null && context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return;
            }
        }
        if (dialog != null && !dialog.isShowing()) {
            Window window = dialog.getWindow();
            if (window == null) {
                Logger.error("window == null");
                return;
            }
            // Window size and content are applied after show(); MATCH_PARENT in both dimensions
            // makes the dialog cover the whole screen.
            dialog.show();
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(attributes);
            View rootLayout = webView.getRootLayout();
            // rootLayout is null when AdWebView failed while reading its toolbar assets; the
            // dialog then stays shown without content and no URL is loaded.
            if (rootLayout == null) {
                return;
            }
            dialog.setContentView(rootLayout, new ViewGroup.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
            // Clearing these flags lets the dialog window take focus and keyboard input, so form
            // fields in the page can raise the soft keyboard.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            webView.loadUrl(url);
        }
    }

    public final void setCallback(ClickAdListener listener) {
        this.callback = listener;
    }

    public final void onShow(DialogInterface dialogInterface) {
        if (this.callback != null) {
            this.callback.onClickAdStateChang(1);
        }
    }

    @Override
    public final void onPageStarted() {
        if (this.callback != null) {
            this.callback.onClickAdStateChang(3);
        }
        // Mode 1 reports the click as soon as loading begins; clickReported then stays true for
        // this request, so later pages and reloads do not resend it.
        if (mAd.clickTrackMode == 1 && !mAd.clickReported) {
            Logger.info("web 页开始加载   页面开始加载发送点击监播");
            mAd.clickReported = true;
            TrackManager.sendTracks(mAd.getTrackingUrls(1));
        }
    }

    @Override
    public final void onPageFinished() {
        if (this.callback != null) {
            this.callback.onClickAdStateChang(4);
        }
        // Mode 2 waits for a finished load instead; with any other mode neither handler sends
        // tracking.
        if (mAd.clickTrackMode == 2 && !mAd.clickReported) {
            Logger.info("web 页加载完毕   页面加载完毕之后发送点击监播");
            mAd.clickReported = true;
            TrackManager.sendTracks(mAd.getTrackingUrls(1));
        }
    }

    @Override
    public final void dismiss() {
        // Reached from the toolbar's close button and from AdWebView.destroy(); the isShowing
        // guard avoids dismissing a dialog that is already gone.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    public final void onDismiss(DialogInterface dialogInterface) {
        if (this.callback != null) {
            this.callback.onClickAdStateChang(2);
        }
        // Runs whichever way the dialog closed; destroy() calls back into dismiss(), but by then
        // the dialog is no longer showing, so that call does nothing.
        this.webView.destroy();
    }

    public final boolean onKey(DialogInterface dialogInterface, int keyCode,
                               KeyEvent event) {
        // Only the key release is handled; true consumes Back when the page could step back in its
        // history, and false lets the dialog's default Back handling close it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (this.webView.goBack()) {
                return true;
            }
        }
        return false;
    }

}
