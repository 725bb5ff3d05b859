/*
 * Requests native ads through AdManager against the StandIn server and binds a response to a host
 * card of three text views and two image views with ids 1 to 5. NativeAdListener hands the
 * response list to the responses field, which request polls, while errors, clicks and closes go to
 * the events list. The tests check the response fields and binding by view id or through the
 * bind-data proxies. They check that recordImpression sends one impression however often it is
 * called, and that a click before binding, or on a covered card, reports nothing. They also check
 * how empty responses and null ads are handled.
 */
package com.zendalia.ssp.sdk.normal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import adserver.StandIn;

import com.zendalia.ssp.base.core.AdClickHandlerTest;
import com.zendalia.ssp.sdk.AdManager;
import com.zendalia.ssp.sdk.listener.NativeAdListener;
import com.zendalia.ssp.sdk.listener.NativeEventListener;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
    private Activity activity;
    /**
     * Vertical host layout whose children carry the fixed ids 1 to 5 that the binding calls take.
     */
    private LinearLayout card;
    private TextView title;
    private TextView subTitle;
    private TextView source;
    private ImageView[] images = new ImageView[2];
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * volatile so that a list set by the listener on any thread is seen by the test thread polling
     * it in request.
     */
    private volatile List<NativeAd.NativeResponse> responses;

    private final NativeAdListener listener = new NativeAdListener() {
        public void onAdReach(List<NativeAd.NativeResponse> list) {
            responses = list;
        }

        public void onAdError(String errorMsg, int errorCode) {
            events.add("error " + errorCode);
        }
    };

    private final NativeEventListener eventListener = new NativeEventListener() {
        public void onAdClick() {
            events.add("click");
        }

        public void onAdClose() {
            events.add("close");
        }
    };

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        title = add(new TextView(activity), 1);
        subTitle = add(new TextView(activity), 2);
        source = add(new TextView(activity), 3);
        images[0] = add(new ImageView(activity), 4);
        images[1] = add(new ImageView(activity), 5);
        activity.setContentView(card);
    }

    /**
     * Every child gets its id and a fixed 200 by 60 px size, so the card has a real, visible area
     * for the click and impression checks.
     */
    private <V extends View> V add(V view, int id) {
        view.setId(id);
        card.addView(view, new LinearLayout.LayoutParams(200, 60));
        return view;
    }

    /**
     * Requests with the event listener attached, waits for the response list and returns its first
     * entry.
     */
    private NativeAd.NativeResponse request() throws Exception {
        NativeAd nativeAd = new NativeAd(activity, "native-1");
        AdManager.reqNativeEventAd(nativeAd, listener, eventListener);
        StandIn.await(() -> responses != null);
        return responses.get(0);
    }

    @Test
    public void aResponseBindsToTheHostViewsAndCountsOneImpressionAndItsClicks() throws Exception {
        NativeAd.NativeResponse ad = request();
        assertEquals("Ocean Cruise", ad.getTitle());
        assertEquals("Seven days at sea", ad.getSubTitle());
        assertEquals("Travel Co", ad.getSource());
        assertEquals(NativeAd.NativeResponse.IMAGES, ad.getType());
        assertEquals(1080, ad.getW());
        assertEquals(600, ad.getH());
        assertFalse(ad.isDownloadApp());

        // Set up before the first click; the later click is expected to start an activity with the
        // http landing URL.
        AdClickHandlerTest.handleScheme("http");
        ad.handleClick(card);
        // A click before the views are bound and the impression recorded reports nothing.
        assertTrue(events.isEmpty());

        ad.bindingTitle(1);
        ad.bindingSub_title(2);
        ad.bindingSource(3);
        ad.bindingImgUrl(4, 5);
        // Called twice, yet only one native impression reaches the server.
        ad.recordImpression(card);
        ad.recordImpression(card);
        assertEquals("Ocean Cruise", title.getText().toString());
        assertEquals("Seven days at sea", subTitle.getText().toString());
        assertEquals("Travel Co", source.getText().toString());
        // The images arrive later than the text, so the test waits for both drawables.
        StandIn.await(() -> images[0].getDrawable() != null && images[1].getDrawable() != null);
        StandIn.await(() -> StandIn.count("imp/native") == 1);

        ad.handleClick(card);
        assertEquals("http://click.testhost.example/gdt/landing", shadowOf(activity).getNextStartedActivity().getDataString());
        ad.handleClose();
        assertEquals(List.of("click", "close"), events);

        // a covered card takes no click
        View cover = new View(activity);
        cover.setBackgroundColor(Color.BLACK);
        ((ViewGroup) card.getParent()).addView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        ad.handleClick(card);
        assertEquals(List.of("click", "close"), events);
    }

    @Test
    public void theBindDataProxiesFillTheHostViews() throws Exception {
        NativeAd.NativeResponse ad = request();
        // Instead of view ids, the proxies receive the title text and the image URLs and return
        // the views they filled. After recordImpression, the title already shows the text the
        // proxy was given.
        ad.setTitleBindDataProxy(text -> {
            title.setText(text);
            return title;
        });
        ad.setImageBindDataProxy(urls -> {
            // The i-th URL goes to the i-th image view, so more than two URLs would run past the
            // end of images.
            for (int i = 0; i < urls.length; i++) {
                ad.loadImage(images[i], urls[i]);
            }
            return images;
        });
        ad.recordImpression(card);
        assertEquals("Ocean Cruise", title.getText().toString());
        StandIn.await(() -> images[1].getDrawable() != null);
        StandIn.await(() -> StandIn.count("imp/native") == 1);
    }

    @Test
    public void anEmptyResponseIsError7AndANullAdIsIgnored() throws Exception {
        NativeAd nativeAd = new NativeAd(activity, "native-1");
        AdManager.reqNativeAd(nativeAd, listener);
        StandIn.await(() -> responses != null);
        // An empty list passed straight to nativeResponseSuccess reports error -7 through the
        // listener.
        nativeAd.nativeResponseSuccess(Collections.emptyList());
        StandIn.await(() -> events.contains("error -7"));

        // Both null-ad calls are ignored: after the looper idles, the event list still holds only
        // the one error.
        AdManager.reqNativeAd(null, listener);
        AdManager.reqNativeEventAd(null, listener, eventListener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("error -7"), events);
    }
}
