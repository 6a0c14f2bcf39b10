/*
 * Shows a strip of ads that advances on its own. It starts with a placeholder image, and setAds
 * swaps in a horizontal RecyclerView with snapping, once only. A Handler runs mUpdateUiRunnable
 * every 9 seconds while the view is attached, and each tick moves to the ad after the snapped one,
 * wrapping to the first. A user drag sets mUserScrolled, which makes the next tick skip its
 * scroll. setActivity has to run before setAds, because the adapter receives the activity at that
 * moment.
 */
package com.calrozo.ui.view.AdsFlipper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.ui.R;

public class AdsFlipperView extends FrameLayout {

    /**
     * Width divided by height; onMeasure divides the measured width by it to get the height.
     */
    private static final float AD_ASPECT_RATIO = 2.4691358f;
    /**
     * Delay between ticks, and also before the first tick after each attach.
     */
    private static final int UPDATE_BANNER_INTERVAL_MS = 9000;

    private RecyclerView mRecyclerView;
    /**
     * Created with the looper of the thread that builds the view, so ticks run on that thread;
     * every post and removal goes through this one handler.
     */
    private Handler mHandler = new Handler();
    private ImageView mEmptyImageView;
    private AdsFlipperAdapter mAdapter;
    /**
     * Guards setAds so the layout manager, adapter, snap helper and scroll listener are built at
     * most once; later calls are ignored.
     */
    private boolean mAreViewsPopulated = false;
    /**
     * Wrap point for scrollToNextPosition; stays 0 until setAds runs.
     */
    private int mAdsCount = 0;
    /**
     * Set when the user drags the strip and cleared by isUserScrolled, so one tick is skipped after
     * a user scroll.
     */
    private boolean mUserScrolled = false;
    private RecyclerView.LayoutManager mLayoutManager;
    private LinearSnapHelper mLinearSnapHelper;
    private Activity mActivity;

    public AdsFlipperView(Context context) {
        super(context);
        init();
    }

    public AdsFlipperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdsFlipperView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the layout into this frame and starts in the empty state, with the list hidden and
     * the placeholder shown until setAds.
     */
    private void init() {
        inflate(getContext(), R.layout.ads_flipper, this);

        mRecyclerView = this.findViewById(R.id.ads_flipper_recycler_view);
        mRecyclerView.setVisibility(GONE);
        mEmptyImageView = this.findViewById(R.id.ads_flipper_empty_image);
        mEmptyImageView.setVisibility(VISIBLE);

        // Ticks run only while attached. Attach clears anything pending and schedules one fresh
        // first tick, and detach clears everything, so repeated attach cycles never stack timers.
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(mUpdateUiRunnable, UPDATE_BANNER_INTERVAL_MS);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                mHandler.removeCallbacksAndMessages(null);
            }
        });
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Make sure that height is proportional to width by the ad aspect ratio.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        // The cast drops the fraction, e.g. width 1080 / 2.4691358 ≈ 437.4, so the height is 437.
        int restrictedHeight = (int) (width / AD_ASPECT_RATIO);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(restrictedHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setAds(AdsFlipperAd adsList[]) {
        if (mAreViewsPopulated) return;
        mAreViewsPopulated = true;

        mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter gets mActivity as it is now, which is null if setActivity has not been
        // called yet.
        mAdapter = new AdsFlipperAdapter(mActivity, adsList);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setVisibility(VISIBLE);
        mEmptyImageView.setVisibility(GONE);

        // Centres one ad after a fling; scrollToNextPosition also asks it which ad is current.
        mLinearSnapHelper = new LinearSnapHelper();
        mLinearSnapHelper.attachToRecyclerView(mRecyclerView);

        mAdsCount = adsList.length;

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                super.onScrollStateChanged(recyclerView, newState);
                // Scrolls the view starts itself never drag, so they do not skip the next tick.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    mUserScrolled = true;
                }
            }
        });
    }

    public void setHorizontalRecyclerViewTouchListener(OnTouchListener listener) {
        mRecyclerView.setOnTouchListener(listener);
    }

    /**
     * Re-posts itself after every run, so it keeps ticking until the detach listener removes it; a
     * tick that follows a drag only consumes the flag.
     */
    private Runnable mUpdateUiRunnable = new Runnable() {
        @Override
        public void run() {
            if(!isUserScrolled()) scrollToNextPosition();
            mHandler.postDelayed(this, UPDATE_BANNER_INTERVAL_MS);
        }
    };

    /**
     * Does nothing before setAds or when no view is snapped, e.g. with an empty list.
     */
    public void scrollToNextPosition() {
        if(mLinearSnapHelper == null || mLayoutManager == null) return;

        View centeredView = mLinearSnapHelper.findSnapView(mLayoutManager);
        if(centeredView == null) return;

        int currentPosition = mLayoutManager.getPosition(centeredView);
        int nextPositionToScrollTo = currentPosition + 1;

        // With 4 ads and ad 3 centred, the next position is 4, which wraps to 0, so the strip
        // rolls back to the first ad.
        if (nextPositionToScrollTo >= mAdsCount)
            nextPositionToScrollTo = 0;

        mLayoutManager.smoothScrollToPosition(mRecyclerView, null, nextPositionToScrollTo);
    }

    /**
     * Read-and-clear: any caller consumes the flag, not only the timer.
     */
    public boolean isUserScrolled() {
        boolean isUserScrolled = mUserScrolled;
        mUserScrolled = false;
        return isUserScrolled;
    }
}
