/*
 * Checks that AdImageView renders ad types fetched from StandIn and reports whether it is ready.
 * The renderer sits inside a FrameLayout, and the assertions read the rendered views back from
 * that parent by index. An image ad must give a loaded ImageView. A mixed ad must give a title bar
 * with an icon, texts and colours taken from the ad. A broken image URL must make rendering fail.
 */
package com.zendalia.ssp.base.core.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import adserver.StandIn;

import com.zendalia.ssp.base.core.common.ConstantPool.AdType;
import com.zendalia.ssp.base.core.request.json.AdRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdImageViewTest {
    private FrameLayout parent;
    private AdImageView renderer;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // 640 by 100 is the renderer's size. It sits in parent so the rendered views can be read
        // back through getChildAt.
        renderer = new AdImageView(RuntimeEnvironment.getApplication(), 640, 100);
        parent.addView(renderer);
    }

    @Test
    public void imageAdRendersAndIsReady() throws Exception {
        AdRequest ad = StandIn.requestAd("banner-1", AdType.BANNER);
        // renderAdView returns its result directly. Once it returns true, isReady holds and the
        // image is already decoded, with a width of 64.
        assertTrue(renderer.renderAdView(ad));
        assertTrue(renderer.isReady());
        ImageView image = (ImageView) parent.getChildAt(0);
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void mixedAdRendersTitleBothImagesAndColours() throws Exception {
        AdRequest ad = StandIn.requestAd("insert-1", AdType.INSERT);
        // Counting before and after shows that the action image is fetched once, during
        // renderAdView itself.
        long actionImage = StandIn.count("mix_action.png");
        assertTrue(renderer.renderAdView(ad));
        assertEquals(actionImage + 1, StandIn.count("mix_action.png"));
        assertTrue(renderer.isReady());

        // The mixed layout is expected at index 0, with the icon, the title and the description as
        // children 1 to 3.
        RelativeLayout title = (RelativeLayout) parent.getChildAt(0);
        assertEquals(Color.parseColor("#FFF8E1"), ((ColorDrawable) title.getBackground()).getColor());
        assertEquals(24, ((BitmapDrawable) ((ImageView) title.getChildAt(1)).getDrawable()).getBitmap().getWidth());
        assertEquals("Castle Quest", ((TextView) title.getChildAt(2)).getText().toString());
        assertEquals("Build your kingdom", ((TextView) title.getChildAt(3)).getText().toString());
        assertEquals(Color.parseColor("#3E2723"), ((TextView) title.getChildAt(2)).getCurrentTextColor());
    }

    @Test
    public void brokenImageUrlIsNotReady() throws Exception {
        AdRequest ad = StandIn.requestAd("banner-1", AdType.BANNER);
        // An image URL that cannot be loaded makes renderAdView return false.
        ad.imageUrl = "http://img.testhost.example/missing.png";
        assertFalse(renderer.renderAdView(ad));
    }
}
