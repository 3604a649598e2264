/*
 * Lazily creates one LRU cache per process that keeps decoded bitmaps under string keys, with the
 * size budget counted in kilobytes. getInstance does not use its Context.
 */
package kr.ixtevio.lib.zoneplayer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The process's memory cache of decoded images, an eighth of the heap at most.
 */
public class BitmapCache {
    private static BitmapCache sInstance;
    private final LruCache<String, Bitmap> mMemoryCache;

    private BitmapCache() {
        // The budget is in KB: with a 256 MB heap it is 262144 / 8 = 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Each entry is counted in KB so that it matches the unit of the budget.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static synchronized BitmapCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BitmapCache();
        }
        return sInstance;
    }

    public void clear() {
        mMemoryCache.evictAll();
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public void addBitmapToMemCache(String key, Bitmap bitmap) {
        // An existing entry for the key is kept and not replaced.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }
}
