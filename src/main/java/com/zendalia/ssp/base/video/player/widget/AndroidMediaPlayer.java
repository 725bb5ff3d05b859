/*
 * Plays the current data source through android.media.MediaPlayer for the player views. prepare
 * builds a fresh MediaPlayer, registers this object for its events and prepares asynchronously.
 * Playback starts as soon as the player is prepared. Prepared, completion and error events are
 * passed through report, which posts them to the main thread. There they reach SdkConfig's
 * callback only while MediaManager still holds this instance, so events from a replaced player are
 * dropped. The remaining methods forward directly to the MediaPlayer and assume prepare has run.
 */
package com.zendalia.ssp.base.video.player.widget;

import android.media.MediaPlayer;
import android.view.Surface;

import com.zendalia.ssp.base.SdkConfig;
import com.zendalia.ssp.base.core.common.BaseMediaPlayer;
import com.zendalia.ssp.base.util.SdkUtil;

/**
 * BaseMediaPlayer over android.media.MediaPlayer. Prepared, completion and errors reach the
 * current player view on the main thread.
 */
final class AndroidMediaPlayer extends BaseMediaPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private MediaPlayer mediaPlayer;

    @Override
    public void prepare() {
        // A new MediaPlayer on every prepare. MediaManager releases the previous wrapper before it
        // creates this one.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(String.valueOf(dataSource.getCurrentUrl()));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A bad source is reported through the same path as a playback error, with
            // MEDIA_ERROR_UNKNOWN as what and MEDIA_ERROR_IO as extra.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts without waiting for a start call; the view learns of it through onStatePlaying.
        mp.start();
        report(new Runnable() {
            @Override
            public void run() {
                SdkConfig.getCallback().onStatePlaying();
            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        report(new Runnable() {
            @Override
            public void run() {
                SdkConfig.getCallback().onAutoCompletion();
            }
        });
    }

    @Override
    public boolean onError(MediaPlayer mp, final int what, final int extra) {
        report(new Runnable() {
            @Override
            public void run() {
                SdkConfig.getCallback().onStateError(what, extra);
            }
        });
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Runs event on the main thread while this is still the player of a current view.
     */
    private void report(final Runnable event) {
        SdkUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                // Both checks run on the main thread at delivery time, not when the event was
                // raised.
                if (MediaManager.getInstance().player == AndroidMediaPlayer.this && SdkConfig.getCallback() != null) {
                    event.run();
                }
            }
        });
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public void seekTo(long time) {
        // The long is cast to int, so positions beyond the int range of milliseconds are
        // truncated.
        mediaPlayer.seekTo((int) time);
    }

    @Override
    public void setSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        mediaPlayer.setVolume(leftVolume, rightVolume);
    }

    @Override
    public long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public void release() {
        mediaPlayer.release();
    }
}
