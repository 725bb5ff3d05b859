package com.zendalia.ssp.base.video.player.widget;

import android.content.Context;

import com.zendalia.ssp.base.util.SdkUtil;

/**
 * Resources looked up by name in the app's package, and screen sizes.
 */
public final class ResUtil {

    public static int getResId(String name, String type) {
        Context context = SdkUtil.getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The close button's side: 32 dp.
     */
    public static int getCloseSize(Context context) {
        return (int) (32 * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
