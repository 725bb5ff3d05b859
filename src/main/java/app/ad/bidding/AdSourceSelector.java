/*
 * Holds the wk and gdt configurations of one ad slot and turns their percent values into an
 * ordered list of sources to try. orderSources returns both sources when both percents are
 * positive, choosing which comes first by weighted chance, or the one positive source alone.
 * selectSources instead draws sources by percent out of 100 and may return fewer or none. Both
 * overwrite the cached percent fields on each call, and both return an empty list if a config is
 * null.
 */
package app.ad.bidding;

import app.util.Logger;

import java.util.ArrayList;
import java.util.Random;

/**
 * 广告优先策略
 */
public class AdSourceSelector {
    public static class AdSourceConfig {
        public String appId = "";
        public String adSlotId = "";
        /**
         * 投放比率 0-100
         */
        public int percent = 0;
        /**
         * 1表示wk   2:gdt
         */
        public int sourceType = 0;
        /*点击墙限制时间*/
        public int clickLimitTime;
        /*关闭墙限制时间*/
        public int closeLimitTime;
    }

    /**
     * wk广告相关数据
     */
    public static class WkSourceConfig extends AdSourceConfig {

    }

    /**
     * gdt广告相关数据
     */
    public static class GdtSourceConfig extends AdSourceConfig {

    }

    /**
     * gdt相关设置
     */
    public GdtSourceConfig mGdtBean;

    /**
     * wk相关设置
     */
    public WkSourceConfig mWkBean;

    private int gdtPercent;

    private int wkPercent = -1;


    /**
     * 按投放比率决定wk和gdt的先后顺序
     */
    public ArrayList<AdSourceConfig> orderSources() {
        ArrayList<AdSourceConfig> result = new ArrayList<>();
        try {
            gdtPercent = mGdtBean.percent;
            wkPercent = mWkBean.percent;
            //同一广告位下wk和gdt都开量
            if (wkPercent > 0 && gdtPercent > 0) {
                int seed = new Random().nextInt(101);
                // Example: wk 30 and gdt 70 give percent 30.0. seed is uniform over 0..100, so 31
                // of its 101 values put wk first.
                float percent = wkPercent / ((float) (wkPercent + gdtPercent)) * 100;
                Logger.error("percent: " + percent);
                if (seed <= percent) {
                    result.add(mWkBean);
                    result.add(mGdtBean);
                } else {
                    result.add(mGdtBean);
                    result.add(mWkBean);
                }
            } else {
                if (gdtPercent > 0) {
                    result.add(mGdtBean);
                } else if (wkPercent > 0) {
                    result.add(mWkBean);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 按投放比率随机选择广告源
     *
     * @param adSlotId 赋给wk广告源的广告位id
     * @return 选中的广告源
     */
    public ArrayList<AdSourceConfig> selectSources(String adSlotId) {
        ArrayList<AdSourceConfig> result = new ArrayList<>();
        try {
            wkPercent = mWkBean.percent;
            gdtPercent = mGdtBean.percent;

            int sum = 100;
            Random random = new Random();

            // Example with gdt 30 and wk 50: the first rand in [0,100) picks gdt below 30, wk for
            // 30 to 79, and nothing for 80 to 99. After gdt is picked, sum becomes 70 and
            // gdtPercent 0, so a later draw below 50 picks wk. A source is zeroed once chosen, so
            // it appears at most once. A sum of 0 stops the loop early because nextInt(0) throws.
            for (int i = 0; i < 3; i++) {
                if (sum == 0) {
                    break;
                }
                int rand = random.nextInt(sum);
                if (rand < gdtPercent) {
                    result.add(mGdtBean);
                    sum -= gdtPercent;
                    gdtPercent = 0;
                } else if (rand < gdtPercent + wkPercent) {
                    // Writes the slot id into the wk config, where it stays on the selector for
                    // later calls.
                    mWkBean.adSlotId = adSlotId;
                    result.add(mWkBean);
                    sum -= wkPercent;
                    wkPercent = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
