// Stand-in for yelp's webimageview WebImageView: an ImageView that shows the image at a URL.
package com.yelp.android.webimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class WebImageView extends ImageView {

    public interface OnImageLoadedListener {
        void onImageLoaded(Bitmap bitmap);
    }

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private String mUrl;

    public WebImageView(Context context) {
        super(context);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url) {
        setImageUrl(url, null);
    }

    /**
     * Shows the image once it is read, from the cache at once if it is there, and then hands it to
     * the listener on the main thread. Nothing happens for an image that cannot be read.
     */
    public void setImageUrl(final String url, final OnImageLoadedListener listener) {
        mUrl = url;
        Bitmap cached = url == null ? null : ImageLoader.getCached(url);
        if (cached != null) {
            showImage(url, cached, listener);
            return;
        }
        ImageLoader.load(url, new ImageLoader.OnBitmapLoadedListener() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap) {
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showImage(url, bitmap, listener);
                    }
                });
            }
        });
    }

    private void showImage(String url, Bitmap bitmap, OnImageLoadedListener listener) {
        // A load that a reset or a newer URL has overtaken is dropped.
        if (bitmap == null || !url.equals(mUrl)) return;
        setImageBitmap(bitmap);
        if (listener != null) {
            listener.onImageLoaded(bitmap);
        }
    }

    /**
     * Clears the image and drops any load still under way.
     */
    public void reset() {
        mUrl = null;
        setImageDrawable(null);
    }
}
