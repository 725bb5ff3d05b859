/*
 * Holds either a decoded drawable or a Movie, never both. setImageBytes clears the Movie first. On
 * Android 9 and up it sets an ImageDecoder drawable and starts it, while older versions keep a
 * Movie and clear the drawable. onDraw hands off to ImageView when there is no Movie; otherwise it
 * picks the frame from elapsed time and redraws every frame while animating. The animating flag
 * starts true and is shared by both paths.
 */
package com.zendalia.ssp.base.core.render.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.drawable.Animatable;
import android.os.Build;
import android.os.SystemClock;
import android.widget.ImageView;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An ImageView that shows GIF bytes animated: decoded by ImageDecoder from Android 9 on, drawn
 * frame by frame through Movie before that. Still images show as they are.
 */
public class GifImageView extends ImageView {

    public enum ScaleMode {
        /** Fills the view, cropping what does not fit. */
        COVER
    }

    private Movie movie;
    private long movieStart;
    private boolean animating = true;
    private int width;
    private int height;

    public GifImageView(Context context) {
        super(context);
    }

    public void setScaleMode(ScaleMode mode) {
        setScaleType(ScaleType.CENTER_CROP);
    }

    /** The size the frames are scaled to. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setImageBytes(byte[] data) {
        movie = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                setImageDrawable(ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(data))));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The drawable is set before start so an animated one begins playing; a still image is
            // not Animatable and is simply shown.
            if (animating) {
                startAnimation();
            }
        } else {
            setImageDrawable(null);
            movie = Movie.decodeByteArray(data, 0, data.length);
            // A value of zero makes the next onDraw take its own time as the start of playback.
            movieStart = 0;
            invalidate();
        }
    }

    public void startAnimation() {
        animating = true;
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).start();
        }
        invalidate();
    }

    public void stopAnimation() {
        animating = false;
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).stop();
        }
    }

    /** Stops the animation and lets go of the image. */
    public void free() {
        stopAnimation();
        movie = null;
        setImageDrawable(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        // A Movie that reports no duration is treated as 1000 ms, so the modulo below never
        // divides by zero.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        // Frame time cycles through the animation; for example, 2500 ms after start with a
        // duration of 1000 gives frame time 500. When stopped, the first frame shows.
        movie.setTime(animating ? (int) ((now - movieStart) % duration) : 0);
        // The larger of the two ratios fills the view and crops the rest, and setSize values
        // override the view size when they are positive. For example, a 100x50 movie in a 300x300
        // view scales by max(3, 6) = 6.
        float scale = Math.max((float) (width > 0 ? width : getWidth()) / movie.width(),
                (float) (height > 0 ? height : getHeight()) / movie.height());
        canvas.save();
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        if (animating) {
            // Requests the next frame, so onDraw keeps looping until stopAnimation is called.
            postInvalidateOnAnimation();
        }
    }
}
