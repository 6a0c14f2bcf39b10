/*
 * Draws a seek bar as one rounded bar that grows from the centre toward the current progress,
 * rightward above the middle and leftward below it. The geometry assumes a 0–100 range: MIDDLE is
 * 50, and one progress unit spans width/100 pixels. Near the middle, a fixed narrow band is drawn
 * instead. onDraw does not call super, so only this bar is painted, and it calls invalidate, so
 * drawing repeats every frame.
 */
package com.calrozo.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.calrozo.ui.R;

public class MiddleSeekBar extends AppCompatSeekBar {

    private Paint paint;
    private RectF rect;

    private int roundRadius;

    public final static int NEGATIVE_VALUES = 5;
    public final static int POSITIVE_VALUES = 10;

    private final static float INDENT = 2f;
    private final static float MAX = 100f;
    private final static float MIDDLE = 50f;
    private final static float WIDTH_K = 1.6f;
    private final static float RELAX_CORNERS_RADIUS_PROGRESS_FACTOR = 0.95f;

    public MiddleSeekBar(Context context) {
        super(context);
        init();
    }

    public MiddleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MiddleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        rect = new RectF();
        paint = new Paint();
        roundRadius = getContext().getResources().getDimensionPixelSize(R.dimen.pitch_slider_round_radius_xy);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        rect.set(0,0,this.getMeasuredWidth(), this.getHeight());

        // Fraction of the real max, used only to pick the corner radius.
        float currProgress = getProgress() / ((float)getMax());
        float radius = roundRadius;

        if(currProgress > RELAX_CORNERS_RADIUS_PROGRESS_FACTOR){
            // shrink the corner radius linearly from full at the factor down to zero at the maximum
            float k = (currProgress - RELAX_CORNERS_RADIUS_PROGRESS_FACTOR) / (1f - RELAX_CORNERS_RADIUS_PROGRESS_FACTOR);
            // E.g. progress 98 of 100 gives k = 0.03/0.05 = 0.6, so the radius is 40% of
            // roundRadius.
            radius = roundRadius * (1f - k);
        }

        // Progress above 52, e.g. width 1000 and progress 70: left = 500 - 10*1.6 = 484, right =
        // 500 + 10*20 = 700.
        if(getProgress() > (MIDDLE + INDENT)){
            rect.set(
                (int)(this.getMeasuredWidth()/2 - this.getMeasuredWidth()/ MAX * WIDTH_K),
                0,
                (int)(this.getMeasuredWidth()/2f + this.getMeasuredWidth()/ MAX * (this.getProgress() - MIDDLE)),
                this.getHeight());
            paint.setColor(getResources().getColor(R.color.new_app_main));
            canvas.drawRoundRect(rect,radius,radius,paint);
        }
        else if(getProgress() < (MIDDLE - INDENT)){
            // Progress below 48, e.g. width 1000 and progress 30: left = 500 - 10*20 = 300, right
            // = 516; this branch always uses the full roundRadius.
            int left = (int)(this.getMeasuredWidth()/2f - this.getMeasuredWidth()/ MAX * (MIDDLE - this.getProgress()));
            rect.set(
                left,
                0,
                (int)(this.getMeasuredWidth()/2  + this.getMeasuredWidth()/ MAX * WIDTH_K),
                this.getHeight()
            );

            paint.setColor(getResources().getColor(R.color.new_app_main));
            canvas.drawRoundRect(rect, roundRadius,roundRadius,paint);
        }
        else{
            // Progress from 48 to 52 draws a band 3.2% of the width around the centre, e.g. 484 to
            // 516 for width 1000.
            rect.set(
                (int)(this.getMeasuredWidth()/2 - this.getMeasuredWidth()/ MAX * WIDTH_K),
                0,
                (int)(this.getMeasuredWidth()/2 + this.getMeasuredWidth()/ MAX * WIDTH_K),
                this.getHeight());

            paint.setColor(getResources().getColor(R.color.new_app_main));
            canvas.drawRoundRect(rect, roundRadius,roundRadius,paint);
        }

        // Schedules another draw right away.
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Forces a redraw on every touch before the normal seek handling.
        invalidate();
        return super.onTouchEvent(event);
    }

    /**
     * Progress value that callers treat as zero.
     */
    public float getMiddle(){
        return MIDDLE;
    }
}
