/*
 * Static helpers shared across the SDK, built on one application Context and one main-thread
 * Handler that init stores; nearly every method reads those fields, so init must run first. They
 * cover clipboard matching, main-thread dispatch, screen size and orientation, double-click and
 * visibility checks, drawable-to-bitmap conversion, fullscreen flags, background video prefetching
 * and decoding of HTTP response streams. Most methods catch their own exceptions and fall back to
 * false, null, zeros or doing nothing, so failures show only in logs.
 */
package com.zendalia.ssp.base.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Toast;

import com.zendalia.ssp.base.core.task.ThreadPools;
import com.zendalia.ssp.sdk.listener.RewardVideoListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class SdkUtil {
    /**
     * Holds the application context rather than the caller's, so keeping it in a static field does
     * not pin an Activity; null until init runs.
     */
    private static Context mContext;
    /**
     * Created on the first init and never replaced; every post, postDelayed and removeCallbacks
     * call goes through it.
     */
    private static Handler mainHandler;

    public static Context getContext() {
        return mContext;
    }

    private static long lastClickTime; // 记录用户首次点击时间
    private static String clipboardToken = "c372e6227d4a89c55d36addf72c7ea3f";

    /**
     * Synchronized together with getMainHandler, so a handler created here is seen by threads that
     * post afterward. A later init replaces the context but keeps the first handler; debug selects
     * logger level 5, otherwise 0.
     */
    public static synchronized void init(Context context, boolean debug) {
        mContext = context.getApplicationContext();
        if (mainHandler == null) {
            mainHandler = new Handler(mContext.getMainLooper());
        }
        Logger.setLevel(debug ? 5 : 0);
    }

    public static boolean isClipboardMatched() {

        try {
            // Any failure, such as init not having run or a first item whose text is null, lands
            // in the catch and yields false.
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData primaryClip = clipboard.getPrimaryClip();
            if (primaryClip == null) {
                // 粘贴版没有内容
                return false;
            }
            // Only the first clip item is compared, and it must equal clipboardToken exactly.
            ClipData.Item clipItemAt = primaryClip.getItemAt(0);
            CharSequence text = clipItemAt.getText();
            String content = text.toString();

            boolean equals = TextUtils.equals(clipboardToken, content);
            if (equals) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static SharedPreferences getAdInfoPrefs() {
        return mContext.getSharedPreferences("zendalia_ad_info", Context.MODE_PRIVATE);
    }

    private static synchronized Handler getMainHandler() {
        return mainHandler;
    }

    public static void runOnMain(Runnable run) {
        // Compares the current thread id with the main looper's thread: on the main thread the
        // task runs at once and synchronously, elsewhere it is queued and runs later.
        boolean main = (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId());
        if (main) {
            run.run();
        } else {
            postToMain(run);
        }
    }

    public static void postToMain(Runnable run) {
        // Throws if init has not run, since the handler is still null.
        getMainHandler().post(run);
    }

    public static void postToMainDelayed(Runnable run, long delayMillis) {
        getMainHandler().postDelayed(run, delayMillis);
    }

    public static void removeCallbacks(Runnable run) {
        getMainHandler().removeCallbacks(run);
    }

    public static Resources getResources() {
        return mContext.getResources();
    }

    public static void showToast(final String text) {
        runOnMain(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(SdkUtil.getContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static int[] getScreenSize(Context ctx, boolean realSize) {
        try {
            // A null ctx falls back to the stored application context.
            WindowManager manager = (WindowManager) (ctx == null ? mContext : ctx).getSystemService(Context.WINDOW_SERVICE);
            Display d = manager.getDefaultDisplay();
            // With realSize in landscape the display's height comes first and its width second;
            // otherwise the order is width, height. Any failure returns {0, 0}.
            if (realSize && !isPortrait()) {
                return new int[]{d.getHeight(), d.getWidth()};
            } else {
                return new int[]{d.getWidth(), d.getHeight()};
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new int[]{0, 0};
    }

    public static int[] getScreenSize(boolean realSize) {
        return getScreenSize(null, realSize);
    }

    // 判断当前手机屏幕是否是竖屏
    public static boolean isPortrait() {
        int orientation = mContext.getResources().getConfiguration().orientation;
        // Only ORIENTATION_PORTRAIT gives true; landscape and any other value, such as undefined,
        // give false.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        }
        return false;
    }

    public static boolean isDoubleClick() {
        // A click counts as double when it comes 1 to 499 ms after the recorded time: recorded
        // 1000, now 1300, gap 300, so true. A true result leaves lastClickTime unchanged, so a
        // third click at 1450 is still measured from 1000 and is also true. A gap of 0, or of 500
        // or more, records the new time and returns false.
        long secondClickTime = System.currentTimeMillis();
        long timeDistance = secondClickTime - lastClickTime;
        if (0 < timeDistance && timeDistance < 500) {
            // 双击事件
            return true;
        }
        lastClickTime = secondClickTime;
        return false;
    }

    public static boolean isMostlyHidden(View currentView) {
        try {
            Rect currentViewRect;
            // Full measured size of the view, the denominator for both coverage ratios below; a
            // 100x200 view gives 20000.
            float adArea = currentView.getMeasuredHeight()
                    * currentView.getMeasuredWidth();
            boolean visible = currentView.getGlobalVisibleRect(currentViewRect = new Rect());
            Logger.info("currentViewRect:" + currentViewRect.toShortString());
            if (!visible) {
                return true;
            }
            // Less than half of the view on screen counts as hidden: a 100x200 view with only
            // 100x90 visible gives 9000 / 20000 = 0.45, so true.
            if (((currentViewRect.bottom - currentViewRect.top) * (currentViewRect.right - currentViewRect.left)) / adArea < 0.5f) {
                return true;
            }

            // 遍历上层父类，在同级视图中是否有其他 view 遮挡
            View tempView = currentView;
            // Climbs one ancestor per pass. At each level only the siblings after the current view
            // are checked, because later children are drawn on top of earlier ones.
            while (tempView.getParent() instanceof ViewGroup) {
                ViewGroup tempParent = (ViewGroup) tempView.getParent();
                // An ancestor that is invisible or gone hides the whole subtree.
                if (tempParent.getVisibility() != View.VISIBLE) {
                    return true;
                }
                int index = 0;
                for (int i = 0; i < tempParent.getChildCount(); i++) {
                    if (tempParent.getChildAt(i) == tempView) {
                        index = i;
                        break;
                    }
                }
                // 获取后续位置的view
                for (int i = index + 1; i < tempParent.getChildCount(); i++) {
                    Rect viewRect;
                    // The visible rectangle is re-read for every sibling, and it is always that of
                    // the original view, not of the ancestor being walked.
                    currentView.getGlobalVisibleRect(viewRect = new Rect());
                    View otherView = tempParent.getChildAt(i);
                    Rect otherViewRect;
                    otherView.getGlobalVisibleRect(otherViewRect = new Rect());
                    Logger.info("viewRect:" + viewRect.toShortString());
                    Logger.info("otherViewRect:" + otherViewRect.toShortString());
                    if (otherView.getVisibility() == View.VISIBLE) {
                        if (Rect.intersects(viewRect, otherViewRect)) {
                            // Only siblings with a background or that take clicks count as
                            // covering; a transparent, non-clickable overlay is ignored.
                            if (otherView.getBackground() != null
                                    || otherView.isClickable()) {
                                // Intersection of the two rectangles. Example: view 0,0-100,200
                                // and sibling 0,100-100,300 overlap at 0,100-100,200, area 10000,
                                // ratio 10000 / 20000 = 0.5, which is not above 0.5, so this
                                // sibling does not hide it.
                                int left = Math.max(viewRect.left, otherViewRect.left);
                                int top = Math.max(viewRect.top, otherViewRect.top);
                                int right = Math.min(viewRect.right, otherViewRect.right);
                                int bottom = Math.min(viewRect.bottom, otherViewRect.bottom);
                                float area = 0f;
                                if (left < right && top < bottom) {
                                    area = (right - left) * (bottom - top);
                                }

                                if (area / adArea > 0.5f) {
                                    return true;
                                }
                            }
                        }
                    }

                }
                tempView = tempParent;
            }
        } catch (Exception e) {
            // An exception makes the view count as visible.
            e.printStackTrace();
        }
        return false;
    }

    public static void removeFromParent(View self) {
        Logger.info(" -----  removeSelf  -----");
        if (self == null) return;
        ViewParent parent = self.getParent();
        // Only a ViewGroup parent can remove children; a view with no parent, or with another kind
        // of ViewParent, is left in place.
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(self);
        }
    }

    public static String getSdkVersion() {
        return "1.15.0";
    }

    public static String getSdkPackage() {
        try {
            // Strips everything from the first ".base" onward, so
            // com.zendalia.ssp.base.util.SdkUtil becomes com.zendalia.ssp.
            String pkg = SdkUtil.class.getName().replaceAll("\\.base.+", "");
            return pkg;
        } catch (Exception e) {
            Logger.warn("获取SDK包名出错");
        }
        return "";
    }

    public static boolean isIntervalElapsed(String cacheKey, long threshold) {
        // A key never written reads as 0, so the interval counts as elapsed once the clock reaches
        // threshold. Example: stored 1000, threshold 60000, true from 61000 on.
        long lastIntervalTime = getAdInfoPrefs().getLong(cacheKey, 0L);
        return System.currentTimeMillis() - lastIntervalTime >= threshold;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        try {
            // Below API 26 only a BitmapDrawable is handled; any other drawable fails the cast and
            // the catch returns null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                return bitmapDrawable.getBitmap();
            } else {
                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    return bitmapDrawable.getBitmap();
                } else if (drawable instanceof AdaptiveIconDrawable) {
                    AdaptiveIconDrawable adaptiveIconDrawable = (AdaptiveIconDrawable) drawable;
                    Drawable background = adaptiveIconDrawable.getBackground();
                    Drawable foreground = adaptiveIconDrawable.getForeground();

                    Drawable[] drawables = new Drawable[2];
                    drawables[0] = background;
                    drawables[1] = foreground;

                    LayerDrawable layerDrawable = new LayerDrawable(drawables);

                    int width = layerDrawable.getIntrinsicWidth();
                    int height = layerDrawable.getIntrinsicHeight();

                    // If either intrinsic dimension is not positive, createBitmap throws and the
                    // catch returns null.
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(bitmap);
                    layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    layerDrawable.draw(canvas);
                    return bitmap;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Any other drawable type on API 26 and above also ends here with null.
        return null;
    }

    public static void enterFullscreen(Context context) {
        try {
            // Versions strictly between Honeycomb and KitKat set only the flag value 8. KitKat and
            // later hide the navigation bar in sticky immersive mode, so it shows briefly on a
            // swipe and then hides again. Honeycomb and older are left unchanged.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // context must be an Activity; any other context fails the cast, and the exception
                // is swallowed.
                Activity activity = (Activity) context;
                View v = activity.getWindow().getDecorView();
                int ui = 8;
                v.setSystemUiVisibility(ui);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Activity activity = (Activity) context;
                View v = activity.getWindow().getDecorView();
                int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                v.setSystemUiVisibility(uiOptions);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void exitFullscreen(Context context) {
        try {
            Activity activity = (Activity) context;
            View v = activity.getWindow().getDecorView();
            // Clears all system UI flags, including those set by enterFullscreen.
            int ui = View.SYSTEM_UI_FLAG_VISIBLE;
            v.setSystemUiVisibility(ui);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cacheVideo(final String url) {
        // The read runs on the shared default pool, so the caller returns at once; the failure
        // callback below runs on a pool thread, not the main thread.
        ThreadPools.getDefaultPool().execute(new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                try {
                    URL u = new URL(url);
                    in = u.openStream();
                    // Bytes are read 1 KB at a time and discarded; this method stores none of
                    // them.
                    byte[] buffer = new byte[1024];
                    int len;
                    Logger.error("RewardVideo cache1:");
                    // 只读完整个流，让数据进入缓存
                    while ((len = in.read(buffer)) != -1) {
                    }
                    Logger.error("RewardVideo cache2:");
                } catch (IOException e) {
                    // The listener is looked up only when a failure occurs and may be null.
                    RewardVideoListener listener = RewardVideoManager.getInstance().getListener();
                    if (listener != null) {
                        listener.onCacheFailed();
                    }
                    Logger.error("RewardVideo cacheFailed:" + e.getMessage());
                    e.printStackTrace();
                } finally {
                    // Runs whether or not reading succeeded; in is still null if the URL never
                    // opened.
                    FileUtils.closeQuietly(in);
                }
            }
        });
    }

    /**
     * 创建一个输入流。通过传入的 Content-Encoding 判断是否包含压缩
     */
    public static BufferedInputStream wrapInputStream(InputStream in, String contentEncoding) throws IOException {

        // A null or empty encoding, and any value other than gzip or deflate, gives a plain
        // buffered stream. The two compressed names match in any letter case, so GZIP also
        // decompresses.
        if (TextUtils.isEmpty(contentEncoding)) {
            return new BufferedInputStream(in);
        } else if (contentEncoding.toLowerCase().equals("gzip")) {
            return new BufferedInputStream(new GZIPInputStream(in));
        } else if (contentEncoding.toLowerCase().equals("deflate")) {
            return new BufferedInputStream(new InflaterInputStream(in));
        } else {
            return new BufferedInputStream(in);
        }
    }

    public static String readStreamToString(BufferedInputStream in) throws Exception {
        // A null stream returns null without reading.
        String responseStr = null;
        if (in != null) {
            BufferedReader reader = null;
            try {
                StringBuilder response = new StringBuilder();
                // Bytes are decoded as UTF-8 whatever charset the response declares.
                reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    Logger.info(line);
                    // readLine strips line terminators and none are added back, so a body of two
                    // lines, a and b, comes out as ab.
                    response.append(line);
                }
                responseStr = new String(response);

            } finally {
                // Both streams are closed even when reading throws, and the exception still
                // reaches the caller.
                FileUtils.closeQuietly(in);
                FileUtils.closeQuietly(reader);
            }
        }
        return responseStr;
    }
}
