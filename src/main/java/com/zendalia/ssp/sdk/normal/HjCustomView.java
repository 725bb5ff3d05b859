/*
 * Plays a reward video ad inside the CompletionCallback player and ties playback to ad reporting.
 * Button clicks drive a small state machine over MediaManager. The base class's state callbacks
 * send tracking URLs for the current AdRequest, build a bottom banner and notify the
 * RewardVideoListener of show, click, error and end. The AdRequest is taken from
 * RewardVideoManager when preparing and set to null on completion and auto-completion, after which
 * reportAdEvent sends nothing. Click-state changes from the ad controller pause or resume
 * playback, and a static VideoStateChangeListener handed to startFullscreen is told when the video
 * closes.
 */
package com.zendalia.ssp.sdk.normal;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendalia.ssp.base.core.ad.listener.ClickAdListener;
import com.zendalia.ssp.base.core.ad.request.AdProvider;
import com.zendalia.ssp.base.core.common.DeviceInfo;
import com.zendalia.ssp.base.core.image.ImageLoader;
import com.zendalia.ssp.base.core.error.ErrorInfo;
import com.zendalia.ssp.base.core.error.ErrorReporter;
import com.zendalia.ssp.base.core.track.TrackManager;
import com.zendalia.ssp.base.core.request.json.AdRequest;
import com.zendalia.ssp.base.dex.DexManager;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.NetworkUtils;
import com.zendalia.ssp.base.util.RewardVideoManager;
import com.zendalia.ssp.base.video.player.widget.CompletionCallback;
import com.zendalia.ssp.base.video.player.widget.MediaManager;
import com.zendalia.ssp.base.video.player.widget.ResUtil;
import com.zendalia.ssp.sdk.listener.RewardVideoListener;

public class HjCustomView extends CompletionCallback {
    /**
     * Mute choice from the volume button; onStatePlaying reapplies it, so it survives pauses and
     * restarts.
     */
    private boolean volumeOn = true;
    Activity mContext;
    AdProvider mAdController;
    AdRequest mAd;
    ImageView volumeView;
    ProgressBar progressBar;
    View bannerView;
    RewardVideoListener mRewardVideoListener;
    /**
     * Static, so every instance shares it: startFullscreen sets it, and onCompletion calls it and
     * then clears it.
     */
    private static VideoStateChangeListener videoStateListener;
    /**
     * Maps the ad controller's click states onto playback: 1 pauses and 2 resumes, and any other
     * value is ignored.
     */
    private ClickAdListener clickStateListener = new ClickAdListener() {

        @Override
        public void onClickAdStateChang(int state) {
            switch (state) {
                case 1:
                    goOnPlayOnPause();
                    break;
                case 2:
                    goOnPlayOnResume();
                    break;
            }
        }

    };
    /**
     * Keeps onAdShow to one call per view, even though onStatePlaying runs again on each resume
     * and replay.
     */
    private boolean adShowReported;

    public HjCustomView(Context context) {
        super(context);
        // The context must be an Activity or this cast throws; the Activity is later needed for
        // runOnUiThread and screen sizes.
        this.mContext = (Activity) context;
        mAdController = DexManager.getInstance(mContext).createCore(mContext);
        mAdController.setClickAdListener(clickStateListener);
        volumeView = findViewById(ResUtil.getResId("hj_iv_volume", "id"));
        progressBar = findViewById(ResUtil.getResId("hj_progress", "id"));
        volumeView.setOnClickListener(this);
        // Read only once here, so a listener set on RewardVideoManager after construction is not
        // seen by this view.
        mRewardVideoListener = RewardVideoManager.getInstance().getListener();
    }

    @Override
    public int getLayoutId() {
        return ResUtil.getResId("hj_custom_video", "layout");
    }

    /**
     * Returning false leaves every touch unconsumed.
     */
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResUtil.getResId("hj_iv_volume", "id")) {
            // Toggles the shared player between volume 1 and 0, sends the matching tracking type
            // and swaps the icon to show the new state.
            if (volumeOn) {
                MediaManager.getInstance().player.setVolume(0, 0);
                reportAdEvent(7);
                ((ImageView) v).setImageResource(ResUtil.getResId("hj_mute", "drawable"));
                volumeOn = false;
            } else {
                MediaManager.getInstance().player.setVolume(1, 1);
                reportAdEvent(8);
                ((ImageView) v).setImageResource(ResUtil.getResId("hj_unmute", "drawable"));
                volumeOn = true;
            }

        } else if (id == ResUtil.getResId("hj_iv_start", "id")) {
            // With no playable URL the start button does nothing.
            if (dataSource.urlMap.isEmpty() || dataSource.getCurrentUrl() == null) {
                return;
            }
            // Start button by state: normal starts playback, playing pauses, paused resumes, and
            // auto-complete replays; any other state is ignored.
            if (currentState == STATE_NORMAL) {
                startVideo();
                onEvent(0);
            } else if (currentState == STATE_PLAYING) {
                onEvent(3);
                Log.d("RewardVideo:JZVD", "pauseVideo [" + this.hashCode() + "] ");
                MediaManager.pause();
            } else if (currentState == STATE_PAUSE) {
                onEvent(4);
                MediaManager.start();
                // MediaManager.start only resumes the player, so onStatePlaying is called directly
                // to reapply the volume and run the playing-state reporting.
                onStatePlaying();
            } else if (currentState == STATE_AUTO_COMPLETE) {
                onEvent(2);
                startVideo();
            }
        }

    }

    /**
     * Stores the listener in the static field before launching, then wraps url and cacheUrl as the
     * NetworkUtils data source.
     */
    public static void startFullscreen(Context context, Class playerClass, String url, String cacheUrl, String orientation, VideoStateChangeListener videoStateChangeListener) {
        videoStateListener = videoStateChangeListener;
        CompletionCallback.startFullscreen(context, playerClass, new NetworkUtils(url, cacheUrl), orientation);
    }

    @Override
    public void setUp(NetworkUtils dataSource, int screen) {
        super.setUp(dataSource, screen);
    }


    @Override
    public void onStateError(int what, int extra) {
        // The error report reads mAd.adSlotId before onCompletion runs, because onCompletion sets
        // mAd to null.
        String errorStr = "激励视频播放失败:onStateError  what:" + what + " extra:" + extra;
        Logger.error("fza" + errorStr);
        ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.appId = DeviceInfo.channel;
        errorInfo.adSlotId = mAd.adSlotId;
        ErrorReporter.getInstance().reportError(errorInfo, -13, errorStr);
        // onCompletion runs first, so videoClose fires and the ad is released before the listener
        // hears error 1026 and the base class handles the error.
        onCompletion();
        if (mRewardVideoListener != null) {
            mRewardVideoListener.onError(1026, errorStr);
        }
        super.onStateError(what, extra);
    }

    public interface VideoStateChangeListener {
        void videoClose();
    }

    @Override
    public void onStatePause() {
        Logger.error("fza" + "onStatePause: ");
        // Sends the pause tracking type before the base class updates its state.
        reportAdEvent(9);
        super.onStatePause();
    }

    @Override
    public void onStatePreparing() {
        Logger.error("fza" + "onStatePreparing: ");
        // Each prepare takes the ad RewardVideoManager currently holds, so the milestone flags set
        // in onProgress live on that shared AdRequest.
        mAd = RewardVideoManager.getInstance().mAd;
        super.onStatePreparing();
    }

    @Override
    public void onStatePlaying() {
        Logger.error("fza" + "onStatePlaying: ");
        super.onStatePlaying();
        // The banner is built once per view, since bannerView stays set afterwards. It needs a
        // response title.
        if (bannerView == null && mAd.response != null && !TextUtils.isEmpty(mAd.response.title)) {
            FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            bannerParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            // Orientation "1" gives a shorter banner lifted by its own height: a 1920-pixel-high
            // screen gives 1920 / 8.5 = 225.88, cast to 225, with a 225 margin. Otherwise the
            // height is a sixth of the screen, here 320, with a 160 margin.
            if ("1".equals(mAd.response.orientation)) {
                bannerView = LayoutInflater.from(getContext()).inflate(ResUtil.getResId("hj_banner_layout", "layout"), null);
                bannerParams.width = ResUtil.getScreenWidth(mContext);
                bannerParams.height = (int) (ResUtil.getScreenHeight(mContext) / 8.5);
                bannerParams.bottomMargin = bannerParams.height;
            } else {
                bannerView = LayoutInflater.from(getContext()).inflate(ResUtil.getResId("hj_banner_orien_layout", "layout"), null);
                bannerParams.width = ResUtil.getScreenWidth(mContext);
                bannerParams.height = ResUtil.getScreenHeight(mContext) / 6;
                bannerParams.bottomMargin = bannerParams.height / 2;
            }
            ImageView bannerIcon = bannerView.findViewById(ResUtil.getResId("hj_iv_icon", "id"));
            TextView bannerTitle = bannerView.findViewById(ResUtil.getResId("hj_tv_title", "id"));
            TextView bannerDetail = bannerView.findViewById(ResUtil.getResId("hj_tv_detail", "id"));
            if (!TextUtils.isEmpty(mAd.response.title)) {
                bannerTitle.setText(mAd.response.title);
            }
            if (!TextUtils.isEmpty(mAd.response.icon)) {
                ImageLoader.display(bannerIcon, mAd.response.icon);
            }
            // Download ads (interactionType 2) relabel the detail button.
            if (mAd.interactionType == 2) {
                bannerDetail.setText("立即下载");
            }
            addView(bannerView, bannerParams);
            // Clicks go through the ad controller on the UI thread; the null checks matter because
            // mAd is cleared when the video completes.
            bannerDetail.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.error("RewardVideo:JZVDHjcustomView: click");
                    if (mAdController != null && mAd != null && mContext!=null ) {
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdController.clickAd(mAd);
                                if (mRewardVideoListener != null) {
                                    mRewardVideoListener.onAdClick();
                                }
                            }
                        });
                    }

                }
            });
        }
        // Every entry into playing restores the volume that the mute button last chose.
        MediaManager.getInstance().player.setVolume(volumeOn ? 1 : 0, volumeOn ? 1 : 0);
        // onAdShow goes out only on the first entry into playing.
        if (mRewardVideoListener != null) {
            if (!adShowReported) {
                mRewardVideoListener.onAdShow();
                adShowReported = true;
            }

        }
        reportAdEvent(0);
        reportAdEvent(16);

        // The loading indicator is hidden once playback has begun.
        progressBar.setVisibility(View.GONE);

    }

    @Override
    public void onStateAutoComplete() {
        // Only records the state and stops the progress timer, without calling the base method; a
        // later start-button click replays from this state.
        currentState = STATE_AUTO_COMPLETE;
        cancelProgressTimer();
    }

    @Override
    public void resetProgressAndTime() {

    }

    @Override
    public void onProgress(int progress, long position, long duration) {
        if (mAd != null) {
            if (!mAd.quarterReported && progress > 22 && progress < 28) {
                mAd.quarterReported = true;
                reportAdEvent(17);
            } else if (!mAd.halfReported && progress > 47 && progress < 53) {
                mAd.halfReported = true;
                reportAdEvent(18);
            } else if (!mAd.threeQuartersReported && progress > 72 && progress < 78) {
                mAd.threeQuartersReported = true;
                reportAdEvent(19);
            }
        }
    }

    @Override
    public void setBufferProgress(int bufferProgress) {

    }


    @Override
    public void onCompletion() {
        // Calls videoClose before the base completion, then drops the ad and the static listener
        // so neither is used again for this playback.
        Logger.error("fza" + "onCompletion:  mVideoStateChangeListener" + (videoStateListener == null));
        if (videoStateListener != null) {
            videoStateListener.videoClose();
        }
        super.onCompletion();
        mAd = null;
        videoStateListener = null;
    }

    @Override
    public void onAutoCompletion() {
        Logger.error("fza" + "onAutoCompletion");
        // Sends both end-of-video tracking types while mAd is still set, then clears it so later
        // reports send nothing, before telling the listener that playback ended.
        reportAdEvent(20);
        reportAdEvent(21);
        mAd = null;
        if (mRewardVideoListener != null) {
            mRewardVideoListener.onPlayEnd();
        }
        super.onAutoCompletion();
    }

    /**
     * Does nothing when mAd is null; any exception while sending is printed and swallowed, so it
     * does not reach the player callbacks.
     */
    private void reportAdEvent(int eventType) {
        try {
            if (mAd != null) {
                TrackManager.sendTracks(mAd.getTrackingUrls(eventType));
                // Removes the sent type from urlsByType; this matters for types reported on each
                // resume, such as 0 and 16 in onStatePlaying.
                mAd.urlsByType.remove(eventType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
