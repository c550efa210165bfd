/*
 * Process-wide singleton that downloads images on one background thread, decodes them into bitmaps
 * kept by URL, and then notifies the caller on the main thread. getBigImage can be called from any
 * thread because the map is concurrent. Fetches run one at a time in the order they were
 * submitted, and nothing here ever evicts a bitmap.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the album art fetched for each thumbnail URL.
 */
public final class AlbumArtCache {

    private static final String TAG = "AlbumArtCache";
    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final Map<String, Bitmap> mBigImages = new ConcurrentHashMap<>();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    /** The art fetched for this URL, or null until it is. */
    public Bitmap getBigImage(String artUrl) {
        return mBigImages.get(artUrl);
    }

    /** Loads the image off the main thread, keeps it, then runs onFetched on the main thread. */
    public void fetch(final String artUrl, final Runnable onFetched) {
        // Each call starts a new download even if one for the same URL is pending; the later
        // bitmap replaces the earlier one.
        mExecutor.execute(() -> {
            try (InputStream in = new URL(artUrl).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // A stream that fails to decode, or an I/O error, stores nothing and never runs
                // onFetched.
                if (bitmap != null) {
                    mBigImages.put(artUrl, bitmap);
                    new Handler(Looper.getMainLooper()).post(onFetched);
                }
            } catch (IOException e) {
                Log.w(TAG, "Cannot fetch " + artUrl, e);
            }
        });
    }
}
