/*
 * Checks how AdSourceSelector picks between its Wk and Gdt source configs by percent. The selector
 * helper sets both configs directly, so each test controls the percents. orderSources and
 * selectSources are then checked to include a source only when its percent is above zero.
 * selectSources is also checked to copy the requested slot id onto the Wk config.
 */
package app.ad.bidding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdSourceSelectorTest {

    /**
     * Sets the fields directly rather than loading a config, with source type 1 for Wk and 2 for
     * Gdt. Each returned list can then be compared by identity against mWkBean and mGdtBean.
     */
    private static AdSourceSelector selector(int wkPercent, int gdtPercent) {
        AdSourceSelector selector = new AdSourceSelector();
        selector.mWkBean = new AdSourceSelector.WkSourceConfig();
        selector.mWkBean.percent = wkPercent;
        selector.mWkBean.sourceType = 1;
        selector.mGdtBean = new AdSourceSelector.GdtSourceConfig();
        selector.mGdtBean.percent = gdtPercent;
        selector.mGdtBean.sourceType = 2;
        return selector;
    }

    @Test
    public void orderSourcesServesOnlyPositivePercents() {
        AdSourceSelector both = selector(30, 70);
        List<AdSourceSelector.AdSourceConfig> order = both.orderSources();
        assertEquals(2, order.size());
        // The checks use contains, so they hold whatever order the two sources are returned in.
        assertTrue(order.contains(both.mWkBean) && order.contains(both.mGdtBean));

        AdSourceSelector gdtOnly = selector(0, 70);
        assertEquals(List.of(gdtOnly.mGdtBean), gdtOnly.orderSources());
        AdSourceSelector wkOnly = selector(30, 0);
        assertEquals(List.of(wkOnly.mWkBean), wkOnly.orderSources());
        assertTrue(selector(0, 0).orderSources().isEmpty());
    }

    @Test
    public void selectSourcesPicksEachSourceOnceAndGivesWkTheSlot() {
        AdSourceSelector selector = selector(40, 60);
        List<AdSourceSelector.AdSourceConfig> picked = selector.selectSources("slot-9");
        assertEquals(2, picked.size());
        assertTrue(picked.contains(selector.mWkBean) && picked.contains(selector.mGdtBean));
        // Only the Wk config is checked for the slot id handed to selectSources.
        assertEquals("slot-9", selector.mWkBean.adSlotId);

        AdSourceSelector wkOnly = selector(100, 0);
        List<AdSourceSelector.AdSourceConfig> wk = wkOnly.selectSources("slot-1");
        assertEquals(1, wk.size());
        assertSame(wkOnly.mWkBean, wk.get(0));
    }

    @Test
    public void selectSourcesNeverServesAZeroPercent() {
        // Repeats fifty times, so a selection that varies from call to call would still have to
        // leave out the zero-percent Wk config on every run.
        for (int i = 0; i < 50; i++) {
            AdSourceSelector selector = selector(0, 50);
            assertFalse(selector.selectSources("slot").contains(selector.mWkBean));
        }
        assertTrue(selector(0, 0).selectSources("slot").isEmpty());
    }
}
