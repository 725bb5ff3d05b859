/*
 * Loads image bytes by URL through a shared memory-and-disk cache, downloading on a named thread
 * pool on a miss, and binds the decoded result to a view on the main thread. display tags the view
 * with the URL and either uses cached bytes at once or downloads in the background.
 * setBitmapToView decodes on the calling thread, then, on the main thread, applies the result only
 * if the view's tag still equals that URL. download puts every non-empty body into the cache.
 * getByteArray and getBitmap may download synchronously on the caller's thread, and the static
 * pool, decode options and cache are shared by all callers.
 */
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

public final class ImageLoader {
    private static ThreadPools.ThreadPool threadPool;
    private static BitmapFactory.Options options;
    private static ImageCache cache;

    static {
        threadPool = ThreadPools.getNamedPool("IMAGE_THREAD_POOL");
        ImageLoader.options = new BitmapFactory.Options();
        ImageLoader.cache = new CompositeCache();
        // These options are set once and reused by every decodeBitmap call.
        ImageLoader.options.inDither = false;
        ImageLoader.options.inPurgeable = true;
        ImageLoader.options.inInputShareable = true;
    }

    public static void display(final View view, final String url) {
        if (view != null && !TextUtils.isEmpty(url)) {
            // The tag is set before the lookup because setBitmapToView does nothing for an
            // untagged view and later compares the tag against this url.
            view.setTag(url);
            final byte[] byteArray = ImageLoader.cache.get(url);
            if (byteArray != null) {
                setBitmapToView(view, url, byteArray);
                return;
            }
            // On a cache miss the download runs on the pool; a failed or empty download leaves the
            // view unchanged.
            ImageLoader.threadPool.execute(new Runnable() {
                @Override
                public final void run() {
                    byte[] download;
                    if ((download = download(url)) != null && download.length != 0) {
                        setBitmapToView(view, url, download);
                    }
                }
            });
        }
    }

    /**
     * Decodes with default options rather than the shared ones, and returns null when no bytes
     * were obtained.
     */
    public static Bitmap getBitmap(final String url) {
        final byte[] byteArray = getByteArray(url);
        Bitmap bitmap = null;
        if (byteArray != null) {
            if (byteArray.length > 0) {
                bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            }
        }
        return bitmap;
    }

    public static byte[] getByteArray(final String url) {
        final byte[] empty = new byte[0];
        byte[] array = empty;
        try {
            if (TextUtils.isEmpty(url)) {
                return empty;
            }
            // After this lookup, a later failure returns whatever the lookup gave, which can be
            // null.
            array = ImageLoader.cache.get(url);
            if (array != null && array.length > 0) {
                return array;
            }
            return download(url);
        } catch (OutOfMemoryError outOfMemoryError) {
            // CompositeCache.clear empties the memory level; the disk level's clear does nothing,
            // so cached files stay.
            ImageLoader.cache.clear();
            outOfMemoryError.printStackTrace();
            return array;
        } catch (Exception ex) {
            ex.printStackTrace();
            return array;
        }
    }

    /**
     * Sends a plain GET with an empty body and reads the whole response into memory. It returns an
     * empty array when the request fails or yields no stream, and otherwise returns what
     * readAllBytes produced.
     */
    static byte[] download(final String url) {
        final byte[] empty = new byte[0];
        final long connectStart = System.currentTimeMillis();
        Logger.info("start connect ");
        HttpResponse response;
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
                    return url;
                }

                @Override
                protected final void configureConnection(final HttpURLConnection httpURLConnection) {
                }
            };
            // An exception from send is caught below and leaves response null, which leads to the
            // empty result.
            response = new HttpResponse(httpRequest.send(url));
        } catch (Exception ex) {
            ex.printStackTrace();
            response = null;
        }
        Logger.info("end connect cast " + (System.currentTimeMillis() - connectStart));
        final InputStream inputStream;
        byte[] array;
        if (response != null && (inputStream = response.getInputStream()) != null) {
            final long readStart = System.currentTimeMillis();
            Logger.info("start loadImageDate ");
            array = FileUtils.readAllBytes(inputStream);
            Logger.info("end loadImageDate cast " + (System.currentTimeMillis() - readStart));
            if (array != null && array.length > 0) {
                ImageLoader.cache.put(url, array);
            }
        } else {
            array = empty;
        }
        // The response is closed on both branches, after any reading is done.
        if (response != null) {
            response.close();
        }
        return array;
    }

    /**
     * Hands raw GIF bytes on by returning null, so setBitmapToView can give them to a
     * GifImageView. The exact class is compared, so a subclass of GifImageView gets a decoded
     * bitmap instead.
     */
    public static Bitmap decodeBitmap(final View view, final byte[] src) {
        final byte[] header = new byte[4];
        System.arraycopy(src, 0, header, 0, 4);
        Bitmap bitmap;
        // GIF data ("GIF8" header) shown in a GifImageView is not decoded to a bitmap
        if (CacheKeys.bytesToHexString(header).equalsIgnoreCase("47494638") && view.getClass() == GifImageView.class) {
            bitmap = null;
        } else {
            // Everything else, including GIF data for other views, uses the shared options;
            // BitmapFactory returns null for bytes it cannot decode.
            bitmap = BitmapFactory.decodeByteArray(src, 0, src.length, ImageLoader.options);
        }
        return bitmap;
    }

    @SuppressLint({"NewApi"})
    static void setBitmapToView(final View view, final String url, final byte[] data) {
        // A null tag means display never claimed this view, so nothing is decoded.
        if (view == null || view.getTag() == null) {
            return;
        }
        if (!TextUtils.isEmpty(url) && data != null && data.length != 0) {
            final Bitmap bitmap = decodeBitmap(view, data);
            SdkUtil.runOnMain(new Runnable() {
                @Override
                public final void run() {
                    final Object tag;
                    // Discards stale results: if the view was tagged "a", then re-tagged "b"
                    // before the download of "a" finished, the "a" result is skipped here.
                    if ((tag = view.getTag()) != null && tag instanceof String && TextUtils.equals((CharSequence) tag, url)) {
                        if (bitmap != null) {
                            if (view instanceof ImageView) {
                                ((ImageView) view).setImageBitmap(bitmap);
                            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                view.setBackgroundDrawable(new BitmapDrawable(bitmap));
                            } else {
                                view.setBackground(new BitmapDrawable(bitmap));
                            }
                        } else if (view instanceof GifImageView) {
                            final GifImageView gifImageView = (GifImageView) view;
                            gifImageView.setSize(gifImageView.getMeasuredWidth(), gifImageView.getMeasuredHeight());
                            gifImageView.setImageBytes(data);
                        }
                    }
                }
            });
        }
    }
}
