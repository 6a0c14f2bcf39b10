/*
 * A ViewFlipper that shows onboarding scenes one at a time and moves between them when the user
 * drags horizontally. Every touch event passes through onInterceptTouchEvent into a gesture
 * detector. The detector adds up scroll distance in onScroll, and once the total passes a 60dp
 * threshold it calls switchToNextScreen. That method moves mCurrentScene, loads the slide
 * animations, changes the displayed child and notifies the listener. A ScenesAnimationListener
 * then prepares the new scene's video when the animation starts and starts the video when it ends.
 * mIsGestureDone is set by each switch and cleared on each finger-down, so a single drag switches
 * at most once.
 */
package com.calrozo.onboardinglibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import androidx.core.view.GestureDetectorCompat;

import java.util.ArrayList;

public class OnboardingViewFlipper extends ViewFlipper {
    /**
     * Passed to the listener instead of a scene index when the user moves forward past the last
     * scene.
     */
    static int ONBOARDING_COMPLETED = -1;
    public static String SCREEN_1_NAME = "Onboarding Welcome";
    public static String SCREEN_2_NAME = "Onboarding With Video";
    public static String SCREEN_3_NAME = "Onboarding About Video and Tutorials";
    public static String SCREEN_4_NAME = "Onboarding About Presets";
    public static String SCREEN_5_NAME = "Onboarding Sign In";

    private ArrayList<OnboardingScene> mOnboardingScenes = new ArrayList<>();
    /**
     * Index into both mOnboardingScenes and the flipper's children. addScene keeps the two in
     * step, and only switchToNextScreen changes this value.
     */
    private int mCurrentScene = 0;
    private OnSwitchSceneListener mOnSwitchSceneListener;

    /**
     * Running sum of onScroll's distanceX since the last down event. distanceX is the previous X
     * minus the current X, so the sum grows positive while the finger moves left.
     */
    private float mGestureLength;
    private boolean mIsGestureDone;
    private GestureDetectorCompat mGestureDetector;
    /**
     * Pixel value of 60dp, computed once in initLayout. On a 2x-density screen it is 120px.
     */
    private float mGestureThreshold;
    private boolean mAllowLogScreenNamesToAnalytics = true;


    public OnboardingViewFlipper(Context context) {
        super(context);
        initLayout(context);
    }

    public OnboardingViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public void setAllowLogScreenNamesToAnalytics(boolean allowLogScreenNamesToAnalytics) {
        this.mAllowLogScreenNamesToAnalytics = allowLogScreenNamesToAnalytics;
    }

    public String getCurrentScreenName() {
        return getScreenName(mCurrentScene);
    }

    /**
     * Maps a zero-based scene index to its screen name, so scene 0 gives SCREEN_1_NAME.
     * ONBOARDING_COMPLETED, or any index outside 0 to 4, gives the fixed fallback string.
     */
    public static String getScreenName(int sceneNumber) {
        switch (sceneNumber) {
            case 0:
                return SCREEN_1_NAME;

            case 1:
                return SCREEN_2_NAME;

            case 2:
                return SCREEN_3_NAME;

            case 3:
                return SCREEN_4_NAME;

            case 4:
                return SCREEN_5_NAME;
        }
        return "Onboarding UNKNOWN SCREEN WTF?";
    }

    /**
     * Both constructors call this, so the detector exists before onInterceptTouchEvent first uses
     * it.
     */
    private void initLayout(Context c) {
        mGestureDetector = new GestureDetectorCompat(c, mOnGestureListener);
        mGestureThreshold = Utils.dpToPx(c, 60.0F);
    }

    public void setOnSwitchSceneListener(OnSwitchSceneListener listener) {
        mOnSwitchSceneListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        // Returning false lets every event continue to the children. The detector only watches the
        // stream and never takes it over.
        return false;
    }

    /**
     * The order of calls fixes each scene's index, because the scene list and the child views grow
     * together.
     */
    public void addScene(OnboardingScene onboardingScene) {
        mOnboardingScenes.add(onboardingScene);
        addView(onboardingScene.getRootView());
    }

    public void resetAllScenes() {
        for (int i = 0; i < mOnboardingScenes.size(); i++) {
            mOnboardingScenes.get(i).resetVideoScene();
        }
    }

    /**
     * true means the next scene and false the previous one. With 5 scenes at index 4, a forward
     * move makes the index 5, sends ONBOARDING_COMPLETED and returns without changing the view. At
     * index 0, a backward move is clamped back to 0 and returns without animating or notifying.
     */
    public void switchToNextScreen(boolean fromLeftToRight) {
        // Set before the early returns, so even the completion and clamp paths stop the rest of
        // the current drag from switching again.
        mIsGestureDone = true;

        if (fromLeftToRight) {
            mCurrentScene++;
        } else {
            mCurrentScene--;
        }

        if (mCurrentScene >= mOnboardingScenes.size()) {
            mOnSwitchSceneListener.onSwitchScene(ONBOARDING_COMPLETED);
            return;
        }

        if (mCurrentScene < 0) {
            mCurrentScene = 0;
            return;
        }

        // Every scene's video is reset before the new child appears, including the one about to be
        // shown.
        resetAllScenes();

        int inResource = R.anim.go_to_next_scene_in;
        int outResource = R.anim.go_to_next_scene_out;

        if (!fromLeftToRight) {
            inResource = R.anim.go_to_prev_scene_out;
            outResource = R.anim.go_to_prev_scene_in;
        }

        Animation animIn = AnimationUtils.loadAnimation(getContext(), inResource);
        Animation animOut = AnimationUtils.loadAnimation(getContext(), outResource);
        // The animations are set before setDisplayedChild so that the switch itself plays them.
        setInAnimation(animIn);
        setOutAnimation(animOut);
        setDisplayedChild(mCurrentScene);

        // Both animations share this listener, so each callback runs once per animation, which is
        // twice per switch. The callbacks read mCurrentScene rather than the index stored here.
        ScenesAnimationListener animationListener = new ScenesAnimationListener();
        animationListener.setNewDisplayedChild(mCurrentScene);
        getInAnimation().setAnimationListener(animationListener);
        getOutAnimation().setAnimationListener(animationListener);
        mOnSwitchSceneListener.onSwitchScene(mCurrentScene);
    }

    GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            mGestureLength = 0;
            // Each new gesture starts with a zero sum and an open latch.
            mIsGestureDone = false;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Example with a 120px threshold: scroll steps of 50, 40 and 40px to the left sum to
            // 130, so the third step triggers a forward switch.
            mGestureLength += distanceX;

            if (mGestureLength > mGestureThreshold && !mIsGestureDone) {
                OnboardingViewFlipper.this.switchToNextScreen(true);
            }

            // This check also runs after a forward switch in the same call, but the latch set by
            // that switch keeps it from firing.
            if (-mGestureLength > mGestureThreshold && !mIsGestureDone) {
                OnboardingViewFlipper.this.switchToNextScreen(false);
            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    class ScenesAnimationListener implements Animation.AnimationListener {
        private int newDisplayedChild = 0;

        public void setNewDisplayedChild(int newDisplayedChild) {
            this.newDisplayedChild = newDisplayedChild;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // mCurrentScene can sit one past the end after completion, so this guard keeps the
            // lookup in range.
            if (mCurrentScene < mOnboardingScenes.size()) {
                mOnboardingScenes.get(mCurrentScene).prepareToShowVideoView();
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mCurrentScene < mOnboardingScenes.size()) {
                mOnboardingScenes.get(mCurrentScene).startVideo();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}
