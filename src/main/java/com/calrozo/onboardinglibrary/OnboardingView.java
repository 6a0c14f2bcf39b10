/*
 * Hosts the whole onboarding flow: a flipper of OnboardingScene pages, dot indicators, Next and
 * Skip buttons, and an optional close toolbar. Callers add pages through the create methods, which
 * rebuild the dots each time and hand the page to the flipper. They then call startOnboarding.
 * Next advances the flipper, and Skip, a sign-in click or the flipper reporting completion all
 * route to transitToApplication. That method stops the scenes and animates the cover flipper, and
 * the completion listener fires when the in animation ends.
 */
package com.calrozo.onboardinglibrary;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;

import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;

public class OnboardingView extends FrameLayout{

    FrameLayout mRootView;
    private OnboardingViewFlipper mViewFlipper;
    private CirclesView mCirclesView;
    private TextView mButtonNext;
    private TextView mButtonSkip;
    private Toolbar mToolbar;
    private View mToolbarTopMargin;
    private ViewFlipper mCoverViewFlipper;
    private VideoView mVideoView;
    /**
     * Incremented before each page is added, so it always equals the number of pages and dots.
     */
    private int mScenesCount = 0;
    private OnOnboardingCompletedListener mOnOnboardingCompletedListener;
    /**
     * Set once transitToApplication runs. After that, Next and Skip do nothing.
     */
    private boolean mIsOnboardingDone = false;
    /**
     * Decides whether screen opens, Next and Skip are logged. startOnboarding overwrites it, and
     * the flipper receives the same value.
     */
    private boolean mAllowLogScreenNamesToAnalytics = true;
    private OnClickListener mOnSignInButtonClickListener;

    public OnboardingView(Context context) {
        super(context);
        initLayout(context);
    }

    public OnboardingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public OnboardingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context);
    }

    public OnboardingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLayout(context);
    }

    /**
     * Wraps the caller's listener so that a sign-in click also ends onboarding. This must be set
     * before createSignInScene, because that scene captures the value of
     * mOnSignInButtonClickListener when it is built.
     */
    public void setOnSignInButtonClickListener(final OnClickListener onClickListener) {
        mOnSignInButtonClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.onClick(view);
                transitToApplication();
            }
        };
    }

    /**
     * Called from every constructor. It inflates the container and wires the flipper and the
     * buttons. Skip starts invisible, and the toolbar and its top margin stay hidden until
     * allowCloseButton.
     */
    private void initLayout(Context context) {
        mRootView = (FrameLayout) LayoutInflater.from(context)
                .inflate(R.layout.onboarding_container_view, null);
        addView(mRootView);
        mCoverViewFlipper = mRootView.findViewById(R.id.onboarding_cover_view_flipper);
        mViewFlipper =
                mRootView.findViewById(R.id.view_flipper);
        mViewFlipper.setOnSwitchSceneListener(new OnSwitchSceneListener() {
            @Override
            public void onSwitchScene(int currentScreenIndex) {
                // The flipper reports either a screen index or ONBOARDING_COMPLETED. An index
                // moves the selected dot to that screen, for example index 2 highlights the third
                // dot.
                if (currentScreenIndex == OnboardingViewFlipper.ONBOARDING_COMPLETED) {
                    transitToApplication();
                } else {
                    if (mAllowLogScreenNamesToAnalytics) {
                        GoogleAnalyticsUtil.trackOpenPage(getContext(), OnboardingViewFlipper.getScreenName(currentScreenIndex));
                    }
                    mCirclesView.selectCircle(currentScreenIndex);
                }
            }
        });
        mCirclesView = mRootView.findViewById(R.id.circles_view);
        mButtonNext = mRootView.findViewById(R.id.button_next);
        mButtonNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current screen name is logged before switching, so the event names the
                // screen being left.
                if (!mIsOnboardingDone) {
                    if (mAllowLogScreenNamesToAnalytics) {
                        GoogleAnalyticsUtil.trackOnboardingShowNextScreen(getContext(), mViewFlipper.getCurrentScreenName());
                    }
                    mViewFlipper.switchToNextScreen(true);
                }
            }
        });
        mButtonSkip = mRootView.findViewById(R.id.button_skip);
        mButtonSkip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mIsOnboardingDone) {
                    if (mAllowLogScreenNamesToAnalytics) {
                        GoogleAnalyticsUtil.trackOnboardingSkipScreen(getContext(), mViewFlipper.getCurrentScreenName());
                    }
                    transitToApplication();
                }
            }
        });
        mButtonSkip.setVisibility(INVISIBLE);

        mToolbar = mRootView.findViewById(R.id.onboarding_toolbar);
        mToolbar.setVisibility(GONE);
        mToolbarTopMargin = findViewById(R.id.onboarding_toolbar_top_margin);

        mToolbarTopMargin.setVisibility(GONE);
    }

    /**
     * Logs screen 0 directly, since no switch event is reported for the page shown first. The flag
     * is then passed down, so later switches in the flipper follow the same choice.
     */
    public void startOnboarding(boolean trackStartToAnalytics) {
        mAllowLogScreenNamesToAnalytics = trackStartToAnalytics;
        if (mAllowLogScreenNamesToAnalytics) {
            GoogleAnalyticsUtil.trackOpenPage(getContext(), OnboardingViewFlipper.getScreenName(0));
        }
        mViewFlipper.setAllowLogScreenNamesToAnalytics(mAllowLogScreenNamesToAnalytics);
    }

    public void createImageScene(Context context,
                                   String title,
                                   String description,
                                   int imageId,
                                   ImageView.ScaleType imageScaleType) {
        // Each new page rebuilds every dot. Adding a third page makes the count 3, builds three
        // dots, and selects the first.
        mCirclesView.initLayout(context, ++mScenesCount);
        mCirclesView.selectCircle(0);
        OnboardingScene scene =
                new OnboardingScene(context, title, description, imageId, imageScaleType);
        mViewFlipper.addScene(scene);
    }

    public void createYoutubeScene(Activity activity,
                                   String title,
                                   String description,
                                   String videoId,
                                   String apiKey,
                                   String messageToInstall,
                                   int imageId,
                                   ImageView.ScaleType imageScaleType) {
        mCirclesView.initLayout(activity, ++mScenesCount);
        mCirclesView.selectCircle(0);
        OnboardingScene scene =
                new OnboardingScene(activity, title, description, videoId, apiKey, messageToInstall, imageId, imageScaleType);
        mViewFlipper.addScene(scene);
    }

    public void createVideoScene(Context context,
                                  String title,
                                  String description,
                                  String videoPath,
                                  int previewImageId) {
        createVideoScene(context, title, description, videoPath, previewImageId, true);
    }

    public void createVideoScene(Context context,
                                  String title,
                                  String description,
                                  String videoPath,
                                  int previewImageId,
                                  boolean showTapToEnableSoundButton) {
        mCirclesView.initLayout(context, ++mScenesCount);
        mCirclesView.selectCircle(0);
        // All video pages share one VideoView, created on the first video page from that page's
        // context. Each page moves it into its own container when prepared.
        if (mVideoView == null) {
            mVideoView = new VideoView(context);
        }
        OnboardingScene scene =
                new OnboardingScene(context,
                        title,
                        description,
                        videoPath,
                        previewImageId,
                        mVideoView,
                        showTapToEnableSoundButton);
        mViewFlipper.addScene(scene);
    }

    public void createSignInScene(Context context,
                                  String title,
                                  int imageId) {
        mCirclesView.initLayout(context, ++mScenesCount);
        mCirclesView.selectCircle(0);
        OnboardingScene scene =
                new OnboardingScene(context, title, imageId, mOnSignInButtonClickListener);
        mViewFlipper.addScene(scene);
    }

    public void setOnOnboardingCompletedListener(OnOnboardingCompletedListener onboardingCompletedListener) {
        mOnOnboardingCompletedListener = onboardingCompletedListener;
    }

    /**
     * Marks the flow done, resets every scene (which pauses the video), then slides the cover
     * flipper to its child at index 1.
     */
    public void transitToApplication() {
        mIsOnboardingDone = true;
        mViewFlipper.resetAllScenes();

        Animation inAnimation =
                AnimationUtils.loadAnimation(getContext(), R.anim.go_to_next_scene_in);
        Animation outAnimation =
                AnimationUtils.loadAnimation(getContext(), R.anim.go_to_next_scene_out);

        mCoverViewFlipper.setInAnimation(inAnimation);
        mCoverViewFlipper.setOutAnimation(outAnimation);
        mCoverViewFlipper.setDisplayedChild(1);

        ScenesAnimationListener scenesAnimationListener = new ScenesAnimationListener();
        scenesAnimationListener.setNewDisplayedChild(1);
        // The same listener is put on both animations; only the end of the in animation reports
        // completion.
        mCoverViewFlipper.getInAnimation().setAnimationListener(scenesAnimationListener);
        mCoverViewFlipper.getOutAnimation().setAnimationListener(scenesAnimationListener);
    }

    /**
     * Shows the toolbar and its top spacer and routes the navigation icon's clicks to the given
     * listener.
     */
    public void allowCloseButton(OnClickListener onCloseButtonClickListener) {
        mToolbar.setVisibility(View.VISIBLE);
        mToolbarTopMargin.setVisibility(VISIBLE);
        mToolbar.setNavigationOnClickListener(onCloseButtonClickListener);
    }

    /**
     * Tells the completion listener when the cover's in animation ends. newDisplayedChild is
     * stored but not read here.
     */
    class ScenesAnimationListener implements Animation.AnimationListener {
        private int newDisplayedChild = 0;

        public void setNewDisplayedChild(int newDisplayedChild) {
            this.newDisplayedChild = newDisplayedChild;
        }

        @Override
        public void onAnimationStart(Animation animation) {}
        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            // Checking for the in animation keeps the listener from firing twice, since it is also
            // attached to the out animation. When no completion listener was set, nothing is
            // reported.
            if (mOnOnboardingCompletedListener != null && animation == mCoverViewFlipper.getInAnimation()) {
                mOnOnboardingCompletedListener.onOnboardingCompleted();
            }
        }
    }
}
