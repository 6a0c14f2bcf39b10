// Stand-in for yelp's webimageview ImageLoader: loads images from http(s) or file URLs into a memory cache.
package com.yelp.android.webimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LruCache;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ImageLoader {

    interface OnBitmapLoadedListener {
        void onBitmapLoaded(Bitmap bitmap);
    }

    private static final int CACHE_SIZE_BYTES = 16 * 1024 * 1024;
    private static final int TIMEOUT_MILLIS = 15000;

    private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(CACHE_SIZE_BYTES) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    private static Context sContext;
    private static Thread.UncaughtExceptionHandler sExceptionHandler;
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ImageLoader");
            thread.setDaemon(true);
            // Read when the thread is made, so initialize() also covers later threads.
            if (sExceptionHandler != null) {
                thread.setUncaughtExceptionHandler(sExceptionHandler);
            }
            return thread;
        }
    });

    /**
     * The handler receives what goes wrong on the loading threads other than a failed read.
     */
    public static void initialize(Context context, Thread.UncaughtExceptionHandler exceptionHandler) {
        sContext = context;
        sExceptionHandler = exceptionHandler;
    }

    public static void preload(String url) {
        load(url, null);
    }

    static Bitmap getCached(String url) {
        return sCache.get(url);
    }

    /**
     * The listener runs on a loading thread, with null when the image could not be read.
     */
    static void load(final String url, final OnBitmapLoadedListener listener) {
        if (url == null) return;
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = sCache.get(url);
                if (bitmap == null) {
                    bitmap = read(url);
                    if (bitmap != null) {
                        sCache.put(url, bitmap);
                    }
                }
                if (listener != null) {
                    listener.onBitmapLoaded(bitmap);
                }
            }
        });
    }

    private static Bitmap read(String url) {
        InputStream in = null;
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    return null;
                }
                in = connection.getInputStream();
            } else {
                in = new FileInputStream(url.startsWith("file:") ? Uri.parse(url).getPath() : url);
            }
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }
}
