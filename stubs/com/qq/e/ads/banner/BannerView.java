// GDT stand-in (the GDT ad SDK can't be had here): a plain stand-in banner. A load with an empty
// position id answers onNoAD, otherwise it is received and shows a placeholder; on screen it
// answers exposure, a tap answers clicked and its close mark closes it.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

public class BannerView extends FrameLayout {
    private final String posId;
    private BannerADListener listener;
    private boolean showClose = true;
    private boolean loaded;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        // The size and app id are ignored here, while GDT's banner uses them for its ad request
        // and its size.
        super(activity);
        this.posId = posId;
    }

    public void setADListener(BannerADListener listener) {
        this.listener = listener;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(posId)) {
                    listener.onNoAD(new AdError(5004, "没有广告"));
                    return;
                }
                showPlaceholder();
                listener.onADReceiv();
                if (isAttachedToWindow()) {
                    listener.onADExposure();
                }
            }
        });
    }

    private void showPlaceholder() {
        loaded = true;
        removeAllViews();
        TextView ad = new TextView(getContext());
        ad.setText("GDT 广告");
        ad.setTextColor(Color.WHITE);
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
        ad.setMinHeight(120);
        ad.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onADClicked();
            }
        });
        addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (showClose) {
            TextView close = new TextView(getContext());
            close.setText("×");
            close.setTextColor(Color.WHITE);
            close.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getParent() != null) {
                        ((android.view.ViewGroup) getParent()).removeView(BannerView.this);
                    }
                    listener.onADClosed();
                }
            });
            addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) {
            listener.onADExposure();
        }
    }
}
