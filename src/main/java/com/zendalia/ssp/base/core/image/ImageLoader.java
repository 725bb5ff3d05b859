package com.zendalia.ssp.base.core.image;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.zendalia.ssp.base.core.HttpRequest;
import com.zendalia.ssp.base.core.HttpResponse;
import com.zendalia.ssp.base.core.task.PoolTask;
import com.zendalia.ssp.base.core.task.ThreadPools;
import com.zendalia.ssp.base.core.image.cache.CompositeCache;
import com.zendalia.ssp.base.core.image.cache.ImageCache;
import com.zendalia.ssp.base.core.render.widget.GifImageView;
import com.zendalia.ssp.base.util.CacheKeys;
import com.zendalia.ssp.base.util.FileUtils;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Static facade over one shared pool, one shared decode options object and one memory-plus-disk
 * cache for every caller.
 */
public final class ImageLoader {
    private static ThreadPools.ThreadPool threadPool;
    private static BitmapFactory.Options options;
    private static ImageCache cache;

    static {
        threadPool = ThreadPools.getNamedPool("IMAGE_THREAD_POOL");
        ImageLoader.options = new BitmapFactory.Options();
        ImageLoader.cache = new CompositeCache();
        ImageLoader.options.inDither = false;
        ImageLoader.options.inPurgeable = true;
        ImageLoader.options.inInputShareable = true;
    }

    public static void display(final View view, final String url) {
        if (view != null && !TextUtils.isEmpty(url)) {
            // Tag the view with its URL first; the main-thread callback draws only if the tag
            // still equals this URL, so a reused view never shows an older image.
            view.setTag(url);
            // A cache hit decodes on the calling thread. Only a miss goes to the pool.
            final byte[] byteArray = ImageLoader.cache.get(url);
            if (byteArray != null) {
                setBitmapToView(view, url, byteArray);
                return;
            }
            ImageLoader.threadPool.execute(new Runnable() {
                @Override
                public final void run() {
                    byte[] download;
                    // Empty or failed downloads are dropped and the view is left as it is.
                    if ((download = download(url)) != null && download.length != 0) {
                        setBitmapToView(view, url, download);
                    }
                }
            });
        }
    }

    /**
     * Returns null for an empty URL, a failed fetch or undecodable data.
     */
    public static Bitmap getBitmap(final String s) {
        final byte[] byteArray = getByteArray(s);
        Bitmap decodeByteArray = null;
        if (byteArray != null) {
            decodeByteArray = null;
            if (byteArray.length > 0) {
                decodeByteArray = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            }
        }
        return decodeByteArray;
    }

    /**
     * Blocks on the network when the URL is not cached. Returns an empty array for an empty URL.
     */
    public static byte[] getByteArray(final String s) {
        final byte[] array2 = new byte[0];
        byte[] array = array2;
        try {
            if (TextUtils.isEmpty(s)) {
                return array2;
            }
            array = ImageLoader.cache.get(s);
            if (array != null && array.length > 0) {
                return array;
            }
            return download(s);
        } catch (OutOfMemoryError outOfMemoryError) {
            // On OutOfMemoryError, empties both cache levels. The disk level's clear does nothing,
            // so only memory is freed.
            ImageLoader.cache.clear();
            outOfMemoryError.printStackTrace();
            // This is whatever the cache returned before the failure, which may be null.
            return array;
        } catch (Exception ex) {
            ex.printStackTrace();
            return array;
        }
    }

    /**
     * Returns an empty array if the request cannot be sent or has no stream. Only a non-empty body
     * is cached.
     */
    static byte[] download(final String s) {
        final byte[] array3 = new byte[0];
        final long currentTimeMillis = System.currentTimeMillis();
        Logger.info("start connect ");
        HttpResponse execute;
        try {
            final HttpRequest httpRequest = new HttpRequest(HttpRequest.RequestMethod.GET) {
                @Override
                public final int getType() {
                    return PoolTask.TaskType.PLAIN;
                }

                @Override
                public final String getName() {
                    return "ImageLoader";
                }

                @Override
                protected final byte[] getBody() {
                    return new byte[0];
                }

                @Override
                protected final String getUrl() throws Exception {
                    return s;
                }

                @Override
                protected final void configureConnection(final HttpURLConnection httpURLConnection) {
                }
            };
            execute = new HttpResponse(httpRequest.send(s));
        } catch (Exception ex) {
            ex.printStackTrace();
            execute = null;
        }
        // Elapsed time is logged in milliseconds.
        Logger.info("end connect cast " + (System.currentTimeMillis() - currentTimeMillis));
        final InputStream inputStream;
        byte[] array;
        if (execute != null && (inputStream = execute.getInputStream()) != null) {
            final long currentTimeMillis2 = System.currentTimeMillis();
            Logger.info("start loadImageDate ");
            array = FileUtils.readAllBytes(inputStream);
            Logger.info("end loadImageDate cast " + (System.currentTimeMillis() - currentTimeMillis2));
            if (array != null && array.length > 0) {
                ImageLoader.cache.put(s, array);
            }
        } else {
            array = array3;
        }
        if (execute != null) {
            execute.close();
        }
        return array;
    }

    /**
     * src needs at least four bytes, or the header copy throws.
     */
    public static Bitmap decodeBitmap(final View view, final byte[] src) {
        final byte[] dst = new byte[4];
        System.arraycopy(src, 0, dst, 0, 4);
        Bitmap decodeByteArray;
        // GIF data ("GIF8" header) shown in a GifImageView is not decoded to a bitmap
        if (CacheKeys.bytesToHexString(dst).equalsIgnoreCase("47494638") && view.getClass() == GifImageView.class) {
            decodeByteArray = null;
        } else {
            decodeByteArray = BitmapFactory.decodeByteArray(src, 0, src.length, ImageLoader.options);
        }
        return decodeByteArray;
    }

    @SuppressLint({"NewApi"})
    static void setBitmapToView(final View view, final String str, final byte[] data) {
        // A view whose tag was never set or was cleared is ignored.
        if (view == null || view.getTag() == null) {
            return;
        }
        if (!TextUtils.isEmpty(str) && data != null && data.length != 0) {
            // Decoding runs on the caller's thread, which is a pool thread after a download. Only
            // the view update is posted to the main thread.
            final Bitmap decodeBitmap = decodeBitmap(view, data);
            SdkUtil.runOnMain(new Runnable() {
                private byte[] bytes = data;

                @Override
                public final void run() {
                    final Object tag;
                    // Checked again on the main thread, because the tag may have moved to another
                    // URL while decoding.
                    if ((tag = view.getTag()) != null && tag instanceof String && TextUtils.equals((CharSequence) tag, str)) {
                        final int sdkVersion = Build.VERSION.SDK_INT;
                        if (decodeBitmap != null) {
                            if (view instanceof ImageView) {
                                ((ImageView) view).setImageBitmap(decodeBitmap);
                            } else if (sdkVersion < 16) {
                                view.setBackgroundDrawable(new BitmapDrawable(decodeBitmap));
                            } else {
                                view.setBackground(new BitmapDrawable(decodeBitmap));
                            }
                        } else if (view instanceof GifImageView) {
                            final GifImageView gifImageView = (GifImageView) view;
                            gifImageView.setSize(((ImageView) gifImageView).getMeasuredWidth(), ((ImageView) gifImageView).getMeasuredHeight());
                            gifImageView.setImageBytes(bytes);
                        }
                    }
                }
            });
        }
    }
}
