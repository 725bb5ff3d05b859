/*
 * Base reward-video player view: it inflates a subclass layout, drives playback through the shared
 * MediaManager player and tracks the state with the STATE_ constants. startVideo registers the
 * view as SdkConfig.primaryCallback, adds a new SurfaceView, enters the preparing state and asks
 * MediaManager to prepare the source. Player events come back through the onState methods, and
 * onStatePlaying starts a progress loop that re-posts itself every 200 ms. onCompletion releases
 * the player and clears the primary callback if it still points at this view. The static methods
 * place a view over an activity or pause, resume and release whichever view SdkConfig reports as
 * current.
 */
package com.zendalia.ssp.base.video.player.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zendalia.ssp.base.SdkConfig;
import com.zendalia.ssp.base.core.common.BaseMediaPlayer;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.NetworkUtils;
import com.zendalia.ssp.base.util.SdkUtil;

/**
 * Base view of the reward-video player. Holds the playback state; onCompletion ends playback and
 * returns it to the normal state.
 */
public abstract class CompletionCallback extends FrameLayout implements View.OnClickListener {
    public static final int STATE_NORMAL = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSE = 5;
    public static final int STATE_AUTO_COMPLETE = 6;
    public static final int STATE_ERROR = 7;
    /**
     * Passed to setUp by startFullscreen and kept in screen.
     */
    public static final int SCREEN_FULLSCREEN = 2;

    /**
     * -1 before any source is set, 0 normal (not started).
     */
    public int currentState = -1;
    public NetworkUtils dataSource;
    public int screen;
    protected View startButton;
    protected ViewGroup surfaceContainer;

    /**
     * Reports the playback position while playing, often enough for every 5% window.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            BaseMediaPlayer player = MediaManager.getInstance().player;
            if (player != null && currentState == STATE_PLAYING) {
                long duration = player.getDuration();
                long position = player.getCurrentPosition();
                if (duration > 0) {
                    onProgress((int) (position * 100 / duration), position, duration);
                }
                SdkUtil.postToMainDelayed(this, 200);
            }
        }
    };

    public CompletionCallback(Context context) {
        super(context);
        // getLayoutId runs during construction, before subclass fields are set, so it must return
        // a constant. The layout must contain hj_iv_start and hj_surface_container.
        LayoutInflater.from(context).inflate(getLayoutId(), this);
        startButton = findViewById(ResUtil.getResId("hj_iv_start", "id"));
        surfaceContainer = findViewById(ResUtil.getResId("hj_surface_container", "id"));
        startButton.setOnClickListener(this);
    }

    public abstract int getLayoutId();

    public void setUp(NetworkUtils dataSource, int screen) {
        this.dataSource = dataSource;
        this.screen = screen;
        currentState = STATE_NORMAL;
    }

    /**
     * Makes this the current player, gives the media player a surface and prepares the source.
     */
    public void startVideo() {
        // Set before preparing, so events from the new player find this view.
        SdkConfig.primaryCallback = this;
        SurfaceView surface = new SurfaceView(getContext());
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The surface goes to whichever player MediaManager holds when it is created; with
                // no player, it is not set.
                if (MediaManager.getInstance().player != null) {
                    MediaManager.getInstance().player.setSurface(holder.getSurface());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        // Any earlier surface is removed, so each start renders into exactly one new SurfaceView.
        surfaceContainer.removeAllViews();
        surfaceContainer.addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        onStatePreparing();
        MediaManager.getInstance().prepare(dataSource);
    }

    /**
     * User actions: 0 start, 2 replay, 3 pause, 4 resume.
     */
    public void onEvent(int type) {
        Logger.debug("player event " + type);
    }

    public void onStatePreparing() {
        currentState = STATE_PREPARING;
        resetProgressAndTime();
    }

    public void onStatePlaying() {
        currentState = STATE_PLAYING;
        startButton.setVisibility(View.INVISIBLE);
        // Cancelling first keeps one progress loop running, even if playing is reported twice.
        cancelProgressTimer();
        SdkUtil.postToMain(progressTask);
    }

    public void onStatePause() {
        currentState = STATE_PAUSE;
        startButton.setVisibility(View.VISIBLE);
        cancelProgressTimer();
    }

    public void onStateAutoComplete() {
        currentState = STATE_AUTO_COMPLETE;
        startButton.setVisibility(View.VISIBLE);
        cancelProgressTimer();
    }

    public void onStateError(int what, int extra) {
        currentState = STATE_ERROR;
        cancelProgressTimer();
    }

    public void onProgress(int progress, long position, long duration) {
    }

    public void cancelProgressTimer() {
        SdkUtil.removeCallbacks(progressTask);
    }

    /**
     * Clears shown progress and time; the base view shows none.
     */
    public void resetProgressAndTime() {
    }

    public void setBufferProgress(int bufferProgress) {
    }

    /**
     * Playback reached its end: the player leaves full screen and playback ends.
     */
    public void onAutoCompletion() {
        onStateAutoComplete();
        // The view leaves its parent before the player is released and the state returns to
        // normal.
        SdkUtil.removeFromParent(this);
        onCompletion();
    }

    public void onCompletion() {
        cancelProgressTimer();
        MediaManager.getInstance().release();
        // Cleared only if it still points here, so a newer player view is not unregistered.
        if (SdkConfig.primaryCallback == this) {
            SdkConfig.primaryCallback = null;
        }
        currentState = STATE_NORMAL;
    }

    /**
     * Puts a new player of class playerClass over the activity's content and plays dataSource in
     * the given orientation ("1" portrait, anything else landscape).
     */
    public static void startFullscreen(Context context, Class playerClass, NetworkUtils dataSource, String orientation) {
        // The context must be an Activity, and playerClass needs a public constructor taking a
        // Context. Any failure is only logged and nothing is shown.
        try {
            Activity activity = (Activity) context;
            // "1" means portrait; any other value, null included, gives landscape.
            activity.setRequestedOrientation("1".equals(orientation)
                    ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            CompletionCallback player = (CompletionCallback) playerClass.getConstructor(Context.class).newInstance(context);
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(player, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            player.setUp(dataSource, SCREEN_FULLSCREEN);
            player.startVideo();
        } catch (Exception e) {
            Logger.error("全屏播放失败 " + e);
        }
    }

    public static void goOnPlayOnPause() {
        CompletionCallback current = SdkConfig.getCallback();
        // Pauses only from STATE_PLAYING; MediaManager.pause then moves the view to the paused
        // state.
        if (current != null && current.currentState == STATE_PLAYING) {
            MediaManager.pause();
        }
    }

    public static void goOnPlayOnResume() {
        CompletionCallback current = SdkConfig.getCallback();
        if (current != null && current.currentState == STATE_PAUSE) {
            // MediaManager.start does not notify the view, so onStatePlaying is called here to
            // update the state and restart the progress loop.
            MediaManager.start();
            current.onStatePlaying();
        }
    }

    public static void releaseAllVideos() {
        SdkConfig.releaseCallbacks();
        MediaManager.getInstance().release();
    }
}
