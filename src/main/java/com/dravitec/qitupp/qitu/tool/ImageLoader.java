/*
 * A lazily created singleton holds an LRU cache of bitmaps sized in bytes, and a helper decodes a
 * file at a power-of-two sample size.
 */
package com.dravitec.qitupp.qitu.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * The memory cache of downloaded pictures (QT_network keeps them here) and sampled decoding.
 */
public class ImageLoader {

    private static ImageLoader mImageLoader;

    public LruCache<String, Bitmap> imageCache;

    private ImageLoader() {
        // The cache may hold an eighth of the heap limit in bytes; a 256 MB limit gives 32 MB.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        imageCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    public static synchronized ImageLoader getInstance() {
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader();
        }
        return mImageLoader;
    }

    /**
     * Empties the shared cache, creating the singleton first if none exists yet.
     */
    public static void clearcache() {
        getInstance().imageCache.evictAll();
    }

    //按宽度采样解码，结果宽度不小于reqWidth
    public static Bitmap decodeSampledBitmapFromFile(String pathName, int reqWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        int inSampleSize = 1;
        // Halves only while the result stays at least reqWidth wide: 4000 px with reqWidth 256
        // stops at 8 (500 px), since 16 would give 250.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, options);
    }
}
