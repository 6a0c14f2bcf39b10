/*
 * WebImageView subclass with only the two standard view constructors, each handing its arguments
 * straight to the matching superclass constructor.
 */
package com.calrozo.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.yelp.android.webimageview.WebImageView;

/**
 * WebImageView showing a video's thumbnail image.
 */
public class VideoThumbWebImageView extends WebImageView {

    public VideoThumbWebImageView(Context context) {
        super(context);
    }

    public VideoThumbWebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
