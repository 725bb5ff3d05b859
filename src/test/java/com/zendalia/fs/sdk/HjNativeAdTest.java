/*
 * Checks HjNativeAd. loadData hands the listener either a list of HjNativeAdDataRef items or an
 * error, and each item binds its title, description and images into host views chosen by id. The
 * first test builds a card of two TextViews and two ImageViews, records an impression, clicks and
 * closes. It then expects the next load to fail with the -1 cool-down error. The second test
 * covers a Gdt slot and an uninitialized client.
 */
package com.zendalia.fs.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import adserver.StandIn;

import app.ad.bidding.AdInitState;
import app.net.config.AppContext;

import com.zendalia.fs.sdk.listener.HjNativeAdDataRef;
import com.zendalia.fs.sdk.listener.HjNativeAdListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HjNativeAdTest {
    private Activity activity;
    private final List<String> errors = new CopyOnWriteArrayList<>();
    /**
     * volatile because the listener may set it off the test thread while load waits on it; set
     * back to null before a reload so the wait sees the new result.
     */
    private volatile List<HjNativeAdDataRef> items;

    private final HjNativeAdListener listener = new HjNativeAdListener() {
        public void onADLoaded(List<HjNativeAdDataRef> adDataList) {
            items = adDataList;
        }

        public void onADError(String reason, int errorCode) {
            errors.add(errorCode + " " + reason);
        }
    };

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        HjAdClientTest.init("fs-app");
    }

    private void load(String slot) throws Exception {
        HjNativeAd ad = new HjNativeAd(activity, slot);
        ad.setListener(listener);
        ad.loadData();
        // Returns on whichever comes first, a delivered list or an error.
        StandIn.await(() -> items != null || !errors.isEmpty());
    }

    @Test
    public void itemsBindTheHostViewsCountTheImpressionAndStartTheCoolDowns() throws Exception {
        load("native-1");
        HjNativeAdDataRef item = items.get(0);
        assertEquals(HjNaviteType.NATIVE_3IMAGE, item.getType());
        assertFalse(item.isApp());

        LinearLayout card = new LinearLayout(activity);
        int[] ids = {1, 2, 3, 4};
        // Ids 1 and 2 become TextViews for title and description, and ids 3 and 4 become
        // ImageViews.
        for (int id : ids) {
            android.view.View view = id < 3 ? new TextView(activity) : new ImageView(activity);
            view.setId(id);
            card.addView(view, new LinearLayout.LayoutParams(100, 60));
        }
        activity.setContentView(card);
        item.bindingTitle(1);
        item.bindingDesc(2);
        item.bindingImg3(new int[]{3, 4});
        item.recordImpression(card);
        assertEquals("Ocean Cruise", ((TextView) card.findViewById(1)).getText().toString());
        assertEquals("Seven days at sea", ((TextView) card.findViewById(2)).getText().toString());
        // The image is set after it loads, so the test waits for the drawable at id 4 rather than
        // checking at once.
        StandIn.await(() -> ((ImageView) card.findViewById(4)).getDrawable() != null);
        StandIn.await(() -> StandIn.count("imp/native") == 1);

        item.handlerClick(card);
        item.handleClose();
        // Click and close each store a time under their own key plus the slot id, and both must be
        // set.
        assertFalse(AppContext.getLong("wk_click_limit_time" + "native-1", 0) == 0);
        assertFalse(AppContext.getLong("wk_close_limit_time" + "native-1", 0) == 0);
        items = null;
        load("native-1");
        assertEquals(List.of("-1 暂无广告,请稍后重试"), errors);
    }

    @Test
    public void aGdtSlotAndAFailedInitGiveTheirErrors() throws Exception {
        load("native-gdt");
        // A native slot configured for Gdt yields error -2 and no items.
        assertEquals(List.of("-2 无广告"), errors);

        errors.clear();
        // initStatus 0 makes load report -1 with its init-failure reason.
        AdInitState.initStatus = 0;
        load("native-1");
        assertEquals(List.of("-1 初始化失败"), errors);
    }
}
