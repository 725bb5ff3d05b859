package com.zendalia.ssp.base.video.player.widget;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Base view of the reward-video player. Holds the playback state; onCompletion ends playback and
 * returns it to the normal state.
 */
public abstract class CompletionCallback extends FrameLayout {
    /**
     * -1 before any source is set, 0 normal (not started).
     */
    public int currentState = -1;

    public CompletionCallback(Context context) {
        super(context);
    }

    public void onCompletion() {
        currentState = 0;
    }
}
