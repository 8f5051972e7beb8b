package com.dorvevik.car.wallpapers;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;

/**
 * The app's photo loader: a memory cache of the photos decoded from the assets, by asset path,
 * shared by the grids and the viewers.
 */
public final class ReadingState {

    private static ReadingState instance;

    private final Context context;
    private final LruCache<String, BitmapDrawable> memoryCache;

    private ReadingState(Context context) {
        this.context = context;
        // An eighth of the heap, counted in kilobytes.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, BitmapDrawable>(cacheSize) {
            @Override
            protected int sizeOf(String key, BitmapDrawable drawable) {
                return drawable.getBitmap().getByteCount() / 1024;
            }
        };
    }

    /**
     * @return the loader shared by the whole app
     */
    public static synchronized ReadingState getInstance(Context context) {
        if (instance == null) {
            instance = new ReadingState(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @return the cached photo at the asset path; when it is not cached, null, and the task is
     *   started to decode it
     */
    public BitmapDrawable loadDrawable(String assetPath, ImageLoadTask loadTask) {
        BitmapDrawable drawable = memoryCache.get(assetPath);
        if (drawable == null) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return drawable;
    }

    Context getContext() {
        return context;
    }

    void put(String assetPath, BitmapDrawable drawable) {
        memoryCache.put(assetPath, drawable);
    }
}
