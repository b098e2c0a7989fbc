package com.melvovio.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images, keeps them in memory and hands them to the screens on the main thread.
 */
public class ImageLoader {

    public interface BitmapListener {
        void onBitmapLoaded(Bitmap bitmap);
    }

    public interface DrawableListener {
        void onDrawableLoaded(Drawable drawable);
    }

    /** Hears whether an image shown in a view came. */
    public interface ImageCallBack {
        void onError();

        void onSuccess();
    }

    /**
     * Holds the downloaded bytes, not bitmaps, so each caller decodes at its own size. Entries
     * stay for the life of the process until clearCache. Several threads use it, so it is
     * synchronized.
     */
    private static final Map<String, byte[]> cache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Maps each view to the url it asked for last. Weak keys let a view that is gone drop out.
     */
    private static final Map<ImageView, String> requested = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * At most two downloads and decodes run at once; later ones queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * Loads the image scaled down to about height by width; the listener gets null when it cannot
     * be loaded.
     */
    public static void getBitmap(String url, int height, int width, BitmapListener listener) {
        // Made on the calling thread but bound to the main looper, so the listener always runs on
        // the main thread.
        Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            Bitmap bitmap = decode(fetch(url), height, width);
            main.post(() -> listener.onBitmapLoaded(bitmap));
        });
    }

    /**
     * Shows the image in the view once loaded; a later load for the same view takes its place.
     */
    public static void load(ImageView view, String url) {
        load(view, url, null);
    }

    /**
     * As load, then tells the callback, when there is one, whether the image came.
     */
    public static void load(ImageView view, String url, ImageCallBack callback) {
        // Recorded before the load starts, so the result can tell whether a later load for this
        // view took its place.
        requested.put(view, url);
        // Clears a recycled view so it does not show its previous picture while this one loads.
        view.setImageDrawable(null);
        getBitmap(url, 256, 256, bitmap -> {
            // A replaced load is dropped, and its callback is not told either.
            if (Objects.equals(url, requested.get(view))) {
                view.setImageBitmap(bitmap);
                if (callback == null) {
                    return;
                }
                if (bitmap == null) {
                    callback.onError();
                } else {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Downloads the event's images, so the screens that show them find them in memory.
     */
    public static void loadEventImages(String eventId) {
        // Downloads one after another on the calling thread and blocks it until all are done.
        for (String url : ImageUrls.all()) {
            fetch(url);
        }
    }

    static void clearCache() {
        cache.clear();
    }

    static byte[] fetch(String url) {
        // A null or empty url gives null and caches nothing.
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        byte[] data = cache.get(url);
        // A failed download is not cached, so the next call tries again. Two threads may fetch the
        // same url at once; the later put wins.
        if (data == null) {
            try {
                data = ApiClient.read(new URL(url).openStream());
                cache.put(url, data);
            } catch (Exception e) {
                AppConfig.Dev.log("ImageLoader", url + " failed: " + e.getMessage());
            }
        }
        return data;
    }

    static Bitmap decode(byte[] data, int height, int width) {
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the size and decodes no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // The sample size doubles, staying a power of two, while both halved sides stay at least
        // the requested size. For example, 1000 high by 800 wide at 256 by 256 gives 2, which
        // decodes 500 by 400.
        while (options.outHeight / (options.inSampleSize * 2) >= height && options.outWidth / (options.inSampleSize * 2) >= width) {
            options.inSampleSize *= 2;
        }
        // Gives null for bytes that are not an image.
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
