/*
 * Drives a thin progress bar across the top of the ad page; the bar is created on the first
 * progress report below 100 and added to the owner's root layout. Updates are applied only when
 * progress rises by more than 4 over the last shown value, and a report of 100 hides the bar and
 * resets the count.
 */
package com.zendalia.ssp.base.core.webdialog;

import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zendalia.ssp.base.util.Logger;

final class ProgressChromeClient extends WebChromeClient {

    private AdWebView owner;
    /**
     * The last progress value applied to the bar; it returns to 0 after a page completes.
     */
    private int progress;

    ProgressChromeClient(AdWebView owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        Logger.info("newProgress:" + newProgress);
        if (newProgress > 99) {
            if (owner.progressBar != null) {
                owner.progressBar.setVisibility(View.INVISIBLE);
                owner.progressBar.setProgress(0);
                progress = 0;
            }
        } else {
            // The first report below 100 only creates the bar; the bar is neither set nor shown
            // until a later report passes the threshold.
            if (owner.progressBar == null) {
                owner.progressBar = new ProgressBar(owner.context, null, android.R.attr.progressBarStyleHorizontal);
                ClipDrawable clipDrawable = new ClipDrawable(new ColorDrawable(
                        Color.parseColor("#ff8800")), Gravity.START, ClipDrawable.HORIZONTAL);
                owner.progressBar.setProgressDrawable(clipDrawable);
                // The height is toolbarHeight / 15, for example 151 / 15 = 10 pixels, and
                // rootLayout must already exist.
                owner.rootLayout.addView(owner.progressBar, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, owner.toolbarHeight / 15,
                        Gravity.TOP));
            } else if (newProgress - progress > 4) {
                // Example: with progress at 10, a report of 14 is skipped (a difference of 4)
                // while 15 is applied; any lower value is skipped until a report of 100 resets the
                // count to 0.
                owner.progressBar.setProgress(newProgress);
                progress = newProgress;
                owner.progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

}
