package com.zendalia.ssp.base.video.player.widget;

import com.zendalia.ssp.base.SdkConfig;
import com.zendalia.ssp.base.core.common.BaseMediaPlayer;
import com.zendalia.ssp.base.util.NetworkUtils;

/**
 * Holds the one media player that the current player view plays through.
 */
public final class MediaManager {
    private static MediaManager instance;
    public BaseMediaPlayer player;

    public static synchronized MediaManager getInstance() {
        if (instance == null) {
            instance = new MediaManager();
        }
        return instance;
    }

    /**
     * Prepares dataSource in a new player; the one before is released.
     */
    void prepare(NetworkUtils dataSource) {
        release();
        player = new AndroidMediaPlayer();
        player.dataSource = dataSource;
        player.prepare();
    }

    void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Pauses playback, and the current player view shows it.
     */
    public static void pause() {
        getInstance().player.pause();
        CompletionCallback current = SdkConfig.getCallback();
        if (current != null) {
            current.onStatePause();
        }
    }

    public static void start() {
        getInstance().player.start();
    }
}
