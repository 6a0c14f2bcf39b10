/*
 * Draws one pad's background by blending an unlit and a lit drawable by a light level from 0 to 1.
 * The level is 1 while the pad is held and otherwise comes from the shared LightShowAnimator.
 * initForAnimation must run first; until then onDraw draws nothing. Neither setIsHold nor a change
 * in the animator's level triggers a redraw here, so the view must be invalidated from outside to
 * show them.
 */
package com.calrozo.ui.lightShow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Background of one pad: the lit drawable while the pad is held or lit by the light show (blended
 * by the light level), the unlit one otherwise.
 */
public class LightShowPadBackground extends View {

    private LightShowAnimator mAnimator;
    private Drawable mLitDrawable;
    private Drawable mUnlitDrawable;
    private int mPadIndex;
    private boolean mIsHold = false;

    public LightShowPadBackground(Context context) {
        super(context);
    }

    public LightShowPadBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initForAnimation(LightShowAnimator animator, int litDrawableRes, int unlitDrawableRes, int padIndex) {
        mAnimator = animator;
        // mutate gives this pad its own drawable state, so setAlpha does not change other
        // drawables loaded from the same resource.
        mLitDrawable = ContextCompat.getDrawable(getContext(), litDrawableRes).mutate();
        mUnlitDrawable = ContextCompat.getDrawable(getContext(), unlitDrawableRes);
        mPadIndex = padIndex;
        invalidate();
    }

    public void setIsHold(boolean isHold) {
        mIsHold = isHold;
    }

    /**
     * From 0 (unlit) to 1 (held or fully lit).
     */
    public float getLight() {
        if (mIsHold) {
            return 1f;
        }
        return mAnimator == null ? 0f : mAnimator.getPadLight(mPadIndex);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mUnlitDrawable == null) {
            return;
        }
        float light = getLight();
        // At full light the unlit drawable is skipped, since the opaque lit one would cover it.
        if (light < 1f) {
            mUnlitDrawable.setBounds(0, 0, getWidth(), getHeight());
            mUnlitDrawable.draw(canvas);
        }
        if (light > 0f) {
            mLitDrawable.setBounds(0, 0, getWidth(), getHeight());
            // Light 0.5 gives alpha 127, so the lit drawable shows half over the unlit one.
            mLitDrawable.setAlpha((int) (255 * light));
            mLitDrawable.draw(canvas);
        }
    }
}
