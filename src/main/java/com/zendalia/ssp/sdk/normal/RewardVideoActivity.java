/*
 * Full-screen activity that shows a rewarded video ad held by the RewardVideoManager singleton,
 * with an end card underneath it. onCreate reads the shared ad, sets the orientation, and builds a
 * white FrameLayout. It then adds either an HTML end card in a WebView with a close button, or a
 * native end card inflated from a portrait or landscape layout. After that it creates the ad
 * controller and starts the fullscreen video on top. The pause, resume and destroy callbacks drive
 * video playback and fullscreen mode, and onDestroy notifies the manager and listener and releases
 * the WebView. The back key is consumed, and it acts only after the video has been closed on an
 * HTML end card.
 */
package com.zendalia.ssp.sdk.normal;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendalia.ssp.base.core.ad.request.AdProvider;
import com.zendalia.ssp.base.core.image.ImageLoader;
import com.zendalia.ssp.base.core.request.json.AdRequest;
import com.zendalia.ssp.base.dex.DexManager;
import com.zendalia.ssp.base.video.player.widget.CompletionCallback;
import com.zendalia.ssp.base.video.player.widget.ResUtil;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.RewardVideoManager;
import com.zendalia.ssp.base.util.SdkUtil;
import com.zendalia.ssp.base.util.WebViewHelper;
import com.zendalia.ssp.sdk.listener.RewardVideoListener;

/**
 * 激励视频播放Activity
 */
public class RewardVideoActivity extends Activity {
    public static final String TAG = "RewardVideoActivity";
    /**
     * Copied from the manager in onCreate, and null-checked before every callback.
     */
    RewardVideoListener mRewardVideoListener;
    private FrameLayout layout;
    private WebView webView;
    /**
     * Assigned at the end of onCreate, after the end card's click listener is registered; that
     * listener checks it for null at click time.
     */
    AdProvider mAdController;
    private String htmlEndCardType = "1";
    /**
     * Set only by the video's close callback; onKeyDown reads it to decide whether back does
     * anything.
     */
    private boolean videoClosed;
    /**
     * Down time of the last handled key event; auto-repeat events of one press share it, so only
     * the first reaches the logic below.
     */
    private long lastKeyDownTime;
    AdRequest mAd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean loadNone = false;
        // The ad comes from the shared RewardVideoManager. Without it or its response, the
        // activity finishes at once. "1" in response.orientation selects portrait; any other value
        // selects landscape.
        if (RewardVideoManager.getInstance().mAd != null && RewardVideoManager.getInstance().mAd.response != null) {
            mAd = RewardVideoManager.getInstance().mAd;
            if ("1".equals(mAd.response.orientation)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            loadNone = true;
        }
        if (loadNone) {
            // Finishing here skips all view setup. onDestroy still runs later and calls the
            // manager's onDestroy, but mRewardVideoListener is still null, so onAdClose is not
            // sent.
            finish();
            return;
        }
        mRewardVideoListener = RewardVideoManager.getInstance().getListener();
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.parseColor("#ffffff"));
        FrameLayout.LayoutParams contentViewLayoutParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        contentViewLayoutParam.gravity = Gravity.CENTER;
        layout.setLayoutParams(contentViewLayoutParam);
        setContentView(layout);
        // Applied again in onResume, because onPause leaves fullscreen mode.
        SdkUtil.enterFullscreen(this);
        // Always true at this point, since a missing ad or response returned above.
        if (mAd != null && mAd.response != null) {
            // An endCardType equal to htmlEndCardType ("1") shows an HTML page in a WebView. Any other value
            // shows the native end card.
            if (TextUtils.equals(htmlEndCardType, mAd.response.endCardType)) {
                //html
                FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                webView = new WebView(this);
                WebViewHelper mWebViewHelper = new WebViewHelper();
                mWebViewHelper.setupWebView(this, webView, mAd);
                layout.addView(webView, webParams);
                ImageView mCloseButton = new ImageView(this);
                mCloseButton.setImageResource(ResUtil.getResId("hj_video_close", "drawable"));
                FrameLayout.LayoutParams videoCloseLayoutParam = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                // Top-right with 50 px margins; the width and height below replace WRAP_CONTENT
                // with the size from ResUtil.getCloseSize.
                videoCloseLayoutParam.gravity = Gravity.TOP | Gravity.END;
                videoCloseLayoutParam.rightMargin = 50;
                videoCloseLayoutParam.topMargin = 50;
                videoCloseLayoutParam.height = ResUtil.getCloseSize(this);
                videoCloseLayoutParam.width = ResUtil.getCloseSize(this);
                mCloseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // finish leads to onDestroy, which sends onAdClose to the listener.
                        finish();
                    }
                });
                // Added after the WebView so that the FrameLayout draws it above the page.
                layout.addView(mCloseButton, videoCloseLayoutParam);
                // endCardHtml is loaded as inline HTML markup, not fetched as a URL. If it is
                // empty, the WebView stays blank.
                if (!TextUtils.isEmpty(mAd.response.endCardHtml)) {
                    webView.loadData(mAd.response.endCardHtml,
                            "text/html; charset=UTF-8", null);
                }
            } else {
                //endcard
                FrameLayout.LayoutParams endCardLayoutParam = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                View endCardView;
                TextView titleText;
                TextView subtitleText;
                TextView detail;
                ImageView iconImg;
                RelativeLayout backImg;
                ImageView closeImg;
                // Uses the same orientation test as the requested screen orientation, so the
                // inflated layout matches it; each branch looks up views by its own hj_por_ or
                // hj_lands_ ids.
                if ("1".equals(mAd.response.orientation)) {
                    endCardView = LayoutInflater.from(this).inflate(ResUtil.getResId("hj_endcard_layout_por", "layout"), null);
                    iconImg = endCardView.findViewById(ResUtil.getResId("hj_por_iv_icon", "id"));
                    titleText = endCardView.findViewById(ResUtil.getResId("hj_por_tv_title", "id"));
                    subtitleText = endCardView.findViewById(ResUtil.getResId("hj_por_tv_sub_title", "id"));
                    detail = endCardView.findViewById(ResUtil.getResId("hj_por_tv_detail", "id"));
                    backImg = endCardView.findViewById(ResUtil.getResId("hj_por_rl_layout", "id"));
                    closeImg = endCardView.findViewById(ResUtil.getResId("hj_por_iv_close", "id"));
                } else {
                    endCardView = LayoutInflater.from(this).inflate(ResUtil.getResId("hj_endcard_layout_lands", "layout"), null);
                    iconImg = endCardView.findViewById(ResUtil.getResId("hj_lands_iv_icon", "id"));
                    titleText = endCardView.findViewById(ResUtil.getResId("hj_lands_tv_title", "id"));
                    subtitleText = endCardView.findViewById(ResUtil.getResId("hj_lands_tv_sub_title", "id"));
                    detail = endCardView.findViewById(ResUtil.getResId("hj_lands_tv_detail", "id"));
                    backImg = endCardView.findViewById(ResUtil.getResId("hj_lands_rl_layout", "id"));
                    closeImg = endCardView.findViewById(ResUtil.getResId("hj_lands_iv_close", "id"));
                }
                if (!TextUtils.isEmpty(mAd.response.title)) {
                    titleText.setText(mAd.response.title);
                }
                // A subtitle equal to the literal text "null" is skipped like an empty one, so the
                // layout's own text stays.
                if (!TextUtils.isEmpty(mAd.response.subtitle) && !"null".equals(mAd.response.subtitle)) {
                    subtitleText.setText(mAd.response.subtitle);
                }
                if (!TextUtils.isEmpty(mAd.response.icon)) {
                    ImageLoader.display(iconImg, mAd.response.icon);
                }
                // Only interactionType 2 changes the button text. Otherwise the layout's own text
                // stays.
                if (mAd.interactionType == 2) {
                    detail.setText("立即下载");
                }
                if (!TextUtils.isEmpty(mAd.response.endCardUrl)) {
                    // The end card image is loaded into the RelativeLayout container rather than
                    // into an ImageView.
                    ImageLoader.display(backImg, mAd.response.endCardUrl);
                }
                closeImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                detail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Logger.error("RewardVideoActivity" + "click");
                        if (null != mAdController && null != mAd) {
                            // The click already arrives on the UI thread, so runOnUiThread runs
                            // this at once; clickAd is reported to the controller before the
                            // listener's onAdClick.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAdController.clickAd(mAd);
                                    if (null != mRewardVideoListener) {
                                        mRewardVideoListener.onAdClick();
                                    }
                                }
                            });
                        }
                    }
                });
                // The end card fills the layout and stays underneath until the fullscreen video
                // started below is closed.
                layout.addView(endCardView, endCardLayoutParam);
            }
        }
        // Created even on the HTML end card path, where nothing in this class calls it.
        mAdController = DexManager.getInstance(this).createCore(this);
        // The fullscreen video starts only when response.videoUrl is non-empty. videoClosed becomes
        // true only through its close callback, and that flag gates back navigation.
        if (!TextUtils.isEmpty(mAd.response.videoUrl)) {
            // The ad's orientation value is passed through, so the player matches the activity's
            // orientation.
            HjCustomView.startFullscreen(this, HjCustomView.class,
                    mAd.response.videoUrl, "", mAd.response.orientation, new HjCustomView.VideoStateChangeListener() {
                        @Override
                        public void videoClose() {
                            videoClosed = true;
                        }
                    });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses playback together with the activity; onResume resumes it through the matching
        // call.
        CompletionCallback.goOnPlayOnPause();
        SdkUtil.exitFullscreen(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CompletionCallback.goOnPlayOnResume();
        SdkUtil.enterFullscreen(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager is told first, then the listener gets onAdClose; both happen on every
        // destroy that follows a successful onCreate.
        RewardVideoManager.getInstance().onDestroy();
        if (null != mRewardVideoListener) {
            mRewardVideoListener.onAdClose();
        }
        SdkUtil.exitFullscreen(this);
        // Dropping the ad reference also makes the click handler's null check fail if a click
        // arrives after destroy.
        mAd = null;
        // Releases the players started by HjCustomView.startFullscreen.
        CompletionCallback.releaseAllVideos();
        if (webView != null) {
            ViewParent parent = webView.getParent();
            // The WebView is destroyed only while it still has a ViewGroup parent. Its child views
            // are removed, then it is detached from that parent, before destroy.
            if (parent != null && (parent instanceof ViewGroup)) {
                webView.removeAllViews();
                ((ViewGroup) parent).removeView(webView);
                webView.destroy();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat of an already handled press is consumed without any action.
        if (lastKeyDownTime == event.getDownTime()) {
            return true;
        }
        lastKeyDownTime = event.getDownTime();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 禁止触发返回键
            if (videoClosed && webView != null) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
            // Returning true in every back case keeps Activity from finishing on its default back
            // handling.
            return true;
        }
        // Keys other than back keep their normal handling.
        return super.onKeyDown(keyCode, event);
    }
}
