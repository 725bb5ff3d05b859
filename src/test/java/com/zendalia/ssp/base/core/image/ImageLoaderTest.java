/*
 * Checks ImageLoader's three sources for a PNG: the network, the in-memory cache and the disk
 * cache. It also checks that a GIF shown on GifImageView animates. clearMemoryCache reaches the
 * static cache by reflection and empties it, so the next display must fall back to disk. The GIF
 * test runs in native graphics mode and compares a pixel across two draws taken 150 ms apart.
 */
package com.zendalia.ssp.base.core.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import adserver.StandIn;

import com.zendalia.ssp.base.core.image.cache.ImageCache;
import com.zendalia.ssp.base.core.render.widget.GifImageView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    /**
     * Empties only the in-memory cache and leaves files on disk.
     */
    private static void clearMemoryCache() throws Exception {
        Field cache = ImageLoader.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((ImageCache) cache.get(null)).clear();
    }

    @Test
    public void pngIsShownThenServedFromMemoryThenFromDisk() throws Exception {
        String url = "http://img.testhost.example/splash.png";
        long sent = StandIn.count(url);
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ImageLoader.display(view, url);
        // The first display loads asynchronously, so the drawable is awaited. 36 is the decoded
        // bitmap width.
        StandIn.await(() -> view.getDrawable() != null);
        assertEquals(36, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

        ImageView fromMemory = new ImageView(RuntimeEnvironment.getApplication());
        ImageLoader.display(fromMemory, url);
        // No await here: a memory hit sets the drawable before display returns.
        assertNotNull(fromMemory.getDrawable());

        clearMemoryCache();
        ImageView fromDisk = new ImageView(RuntimeEnvironment.getApplication());
        ImageLoader.display(fromDisk, url);
        // This is also checked without waiting, and only one network request has been made over
        // all three displays.
        assertNotNull(fromDisk.getDrawable());
        assertEquals(sent + 1, StandIn.count(url));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gifAnimatesOnGifImageView() throws Exception {
        GifImageView view = new GifImageView(RuntimeEnvironment.getApplication());
        ImageLoader.display(view, "http://img.testhost.example/spinner.gif");
        StandIn.await(() -> view.getDrawable() instanceof AnimatedImageDrawable);
        AnimatedImageDrawable gif = (AnimatedImageDrawable) view.getDrawable();
        assertTrue(gif.isRunning());

        Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        gif.setBounds(0, 0, 8, 8);
        gif.draw(new Canvas(frame));
        int first = frame.getPixel(1, 1);
        Thread.sleep(150);
        // Both the wall clock and Robolectric's system clock move 150 ms before the second draw,
        // so the pixel at (1,1) is expected to differ once the frame has advanced.
        ShadowSystemClock.advanceBy(Duration.ofMillis(150));
        gif.draw(new Canvas(frame));
        assertNotEquals(first, frame.getPixel(1, 1));
    }
}
