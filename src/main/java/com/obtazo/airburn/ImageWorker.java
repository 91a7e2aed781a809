package com.obtazo.airburn;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * Loads bitmaps for list rows off the UI thread. Decoded bitmaps are kept in a memory cache by
 * getCacheKey. A row view remembers the key it wants in its tag and is cleared while it waits, so
 * a recycled view only gets the bitmap of the item it shows now: not after another key, nor after
 * its row set an icon of its own (a folder, a file type) in the meantime.
 */
public abstract class ImageWorker {
    private final LruCache<String, Bitmap> mMemoryCache;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Object mPauseWorkLock = new Object();
    private boolean mPauseWork = false;
    protected ImageWorker(Context context) {
        // An eighth of the heap, counted in KB.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    protected abstract Bitmap processBitmap(Object data);

    protected abstract String getCacheKey(Object data);

    /**
     * A cached bitmap is set at once. Otherwise the view is cleared and the bitmap is decoded in
     * the background, then set if the view still wants it.
     */
    public void loadImage(final Object data, final ImageView imageView) {
        if (data == null || imageView == null) {
            return;
        }
        final String key = getCacheKey(data);
        Bitmap bitmap = mMemoryCache.get(key);
        imageView.setTag(key);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageDrawable(null);
        Util.DUAL_THREAD_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mPauseWorkLock) {
                    while (mPauseWork) {
                        try {
                            mPauseWorkLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                if (!wants(imageView, key)) {
                    return;
                }
                Bitmap cached = mMemoryCache.get(key);
                final Bitmap result = cached != null ? cached : processBitmap(data);
                if (result == null) {
                    return;
                }
                mMemoryCache.put(key, result);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (wants(imageView, key)) {
                            imageView.setImageBitmap(result);
                        }
                    }
                });
            }
        });
    }

    /** Whether the view still waits for the bitmap of key: its tag and no icon set since. */
    private static boolean wants(ImageView imageView, String key) {
        return key.equals(imageView.getTag()) && imageView.getDrawable() == null;
    }

    /**
     * While paused (a list flings), decoding waits; resuming lets it go on.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }
}
