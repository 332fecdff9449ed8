/*
 * Looks up a soft-referenced bitmap by the thumbnail path, or by the source path when there is
 * none. On a miss, a new thread decodes it sampled no narrower than 256 px (unless the picture is
 * smaller), and the main-looper handler stores it and calls back.
 */
package com.dravitec.qitupp.qitu.tool.filehelper;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.dravitec.qitupp.qitu.tool.ImageLoader;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Thumbnails of local pictures: decoded sampled off the UI thread, kept softly, handed to a callback.
 */
public class BitmapCache {

    private static final int THUMB_WIDTH = 256;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();

    /**
     * Shows thumbPath (or path when there is no thumbnail) through callback, which gets path as
     * params[0].
     */
    public void displayBmp(final ImageView iv, final String thumbPath, final String sourcePath, final ImageCallback callback) {
        final String key = thumbPath != null ? thumbPath : sourcePath;
        SoftReference<Bitmap> ref = imageCache.get(key);
        // The memory may have been reclaimed or the bitmap recycled, so both are checked before
        // reuse.
        if (ref != null && ref.get() != null && !ref.get().isRecycled()) {
            callback.imageLoad(iv, ref.get(), sourcePath);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = ImageLoader.decodeSampledBitmapFromFile(key, THUMB_WIDTH);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed decode is not cached, so the next call tries again, but the
                        // callback still gets null.
                        if (bitmap != null) {
                            imageCache.put(key, new SoftReference<Bitmap>(bitmap));
                        }
                        callback.imageLoad(iv, bitmap, sourcePath);
                    }
                });
            }
        }).start();
    }

    public interface ImageCallback {
        /**
         * In every call from displayBmp, params holds sourcePath as its only element.
         */
        public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params);
    }
}
