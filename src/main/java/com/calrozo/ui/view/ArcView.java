package com.calrozo.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws an arc from the start angle through the given angle, in degrees, as a stroked ring.
 */
public class ArcView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mStartAngle = 0;
    private int mAngle = 0;

    public ArcView(Context context) {
        this(context, null);
    }

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public void setStartAngle(int startAngle) {
        mStartAngle = startAngle;
    }

    /**
     * Sweep in degrees from the start angle; Canvas measures angles from 3 o'clock, and positive
     * sweeps run clockwise.
     */
    public void setAngle(int angle) {
        mAngle = angle;
    }

    public void setPaintParams(int color, int strokeWidthPx) {
        mPaint.setColor(color);
        mPaint.setStrokeWidth(strokeWidthPx);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inset by half the stroke so the ring stays inside the view's bounds.
        float inset = mPaint.getStrokeWidth() / 2f;
        // Example: with an 8 px stroke in a 100 × 100 view the oval spans 4..96, so the ring's
        // outer edge touches the bounds.
        mOval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // useCenter false draws only the curved stroke, with no lines to the centre.
        canvas.drawArc(mOval, mStartAngle, mAngle, false, mPaint);
    }
}
