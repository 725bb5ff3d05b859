/*
 * Runs AdRequester.requestAd against the StandIn server started before each test and reads every
 * outcome through one shared listener. The listener copies whichever callback fires into the
 * fields. request clears those fields, starts a request and then blocks until one of them is set,
 * so each assertion reads only the latest call's outcome. The tests cover the fields decoded for
 * each slot type, an unknown slot, and three request errors.
 */
package com.zendalia.ssp.base.core.ad.request2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import adserver.StandIn;

import com.zendalia.ssp.base.core.ad.listener.AdRequestListener;
import com.zendalia.ssp.base.core.common.ConstantPool.AdType;
import com.zendalia.ssp.base.core.error.ErrorInfo;
import com.zendalia.ssp.base.core.request.json.AdRequest;
import com.zendalia.ssp.base.core.request.json.RequestParams;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdRequesterTest {
    /**
     * Written only by the listener below and read by the tests after request returns.
     */
    private AdRequest ad;
    private List<AdRequest> nativeAds;
    private String error;
    private int errorCode;

    /**
     * One listener is shared by every request. onStart stays empty because completion is detected
     * from the other three callbacks.
     */
    private final AdRequestListener listener = new AdRequestListener() {
        public void onStart() {
        }

        public void onAdReach(AdRequest adRequest) {
            ad = adRequest;
        }

        public void onNativeAdReach(List<AdRequest> list) {
            nativeAds = list;
        }

        public void onAdError(String msg, int code) {
            error = msg;
            errorCode = code;
        }
    };

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    /**
     * Clears the three result fields first, so the await cannot be met by an earlier call's
     * result. It returns as soon as any callback has stored something, whichever way the request
     * ended. errorCode is not cleared; the tests read it only after error has been set again.
     */
    private void request(String slot, AdType type) throws Exception {
        ad = null;
        nativeAds = null;
        error = null;
        AdRequester.requestAd(new RequestParams("app-1", slot, null, type), new ErrorInfo(), listener);
        StandIn.await(() -> ad != null || nativeAds != null || error != null);
    }

    @Test
    public void eachSlotOfTheStandInIsDecoded() throws Exception {
        // Reading the count before and after lets the check demand exactly one new request for
        // this slot, whatever earlier tests sent.
        long sent = StandIn.count("slot=banner-1");
        request("banner-1", AdType.BANNER);
        assertEquals(sent + 1, StandIn.count("slot=banner-1"));
        assertEquals("http://img.testhost.example/banner.png", ad.imageUrl);
        // urlsByType is looked up by plain integer keys, and each slot below fills a different set
        // of them.
        assertArrayEquals(new String[]{"http://track.testhost.example/imp/banner"}, ad.urlsByType.get(0));
        assertEquals(10000, ad.requestTimeout);

        request("splash-1", AdType.SPLASH);
        assertEquals("game://open/level1", ad.deepLink);
        assertArrayEquals(new String[]{"http://track.testhost.example/wakeup/splash"}, ad.urlsByType.get(6));

        request("insert-1", AdType.INSERT);
        assertEquals("Castle Quest", ad.material.title);
        assertEquals("http://img.testhost.example/mix_action.png", ad.material.actionImageUrl);
        assertEquals("com.example.castlequest", ad.packageName);
        assertArrayEquals(new String[]{"http://track.testhost.example/clk/insert",
                "http://track.testhost.example/dwnstart/insert"}, ad.urlsByType.get(1));
        assertArrayEquals(new String[]{"http://track.testhost.example/actv/insert"}, ad.urlsByType.get(5));

        // A native slot answers through onNativeAdReach, so the result is read from nativeAds
        // rather than ad.
        request("native-1", AdType.NATIVE);
        assertEquals(1, nativeAds.size());
        assertEquals("Ocean Cruise", nativeAds.get(0).adInfo.title);
        assertEquals(2, nativeAds.get(0).adInfo.imageUrls.length);
        assertTrue(nativeAds.get(0).useMacroSet);

        request("reward-1", AdType.REWARDVIDEO);
        assertEquals("http://cdn.testhost.example/video/reward.mp4", ad.response.videoUrl);
        assertEquals("http://img.testhost.example/icon.png", ad.response.icon);
        assertTrue(ad.response.prefetch);
        assertArrayEquals(new String[]{"http://track.testhost.example/video/mid"}, ad.urlsByType.get(18));
        assertArrayEquals(new String[]{"http://track.testhost.example/video/loaded"}, ad.urlsByType.get(21));
    }

    @Test
    public void unknownSlotIsNoAd() throws Exception {
        request("no-such-slot", AdType.BANNER);
        assertEquals("无广告", error);
        assertEquals(6, errorCode);
    }

    @Test
    public void requestErrorsReachTheListener() throws Exception {
        // An empty slot id and a slot requested under the wrong AdType each end in onAdError, each
        // with its own negative code.
        request("", AdType.BANNER);
        assertEquals(-1281, errorCode);

        request("banner-1", AdType.INSERT);
        assertEquals(-6, errorCode);

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the request is expected to fail with -1280. This case comes last
        // because the shadow keeps the null network for the rest of the test.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        request("banner-1", AdType.BANNER);
        assertEquals(-1280, errorCode);
    }
}
