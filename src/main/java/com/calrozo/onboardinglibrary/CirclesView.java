/*
 * Draws a row of page-indicator dots. initLayout builds one plain View per scene with the
 * unselected drawable, and selectCircle later swaps one of them to the selected drawable.
 */
package com.calrozo.onboardinglibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class CirclesView extends LinearLayout {

    private View circles[];

    public CirclesView(Context context) {
        super(context);
    }

    public CirclesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CirclesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CirclesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Rebuilds the row from scratch, so calling it again with a new count replaces every dot.
     * numberOfCircles must be at least 1, since circles[0] is added without a check.
     */
    public void initLayout(Context context, int numberOfCircles) {
        removeAllViews();
        circles = new View[numberOfCircles];
        for (int i = 0; i < circles.length; i++) {
            circles[i] = new View(context);
            circles[i].setBackgroundResource(R.drawable.circle_unselected);
        }


        int circleRadius = getResources().getDimensionPixelSize(R.dimen.default_circle_radius);
        LayoutParams layoutParamsFirst =
                new LayoutParams(circleRadius, circleRadius);
        // One params object is shared by every dot after the first. Its left margin spaces those
        // dots apart, while the first dot sits flush at the start of the row.
        LayoutParams layoutParamsOthers =
                new LayoutParams(circleRadius, circleRadius);
        int margin = getResources().getDimensionPixelSize(R.dimen.default_circle_spacing);
        layoutParamsOthers.leftMargin = margin;
        addView(circles[0], layoutParamsFirst);
        for (int i = 1; i < circles.length; i++) {
            addView(circles[i], layoutParamsOthers);
        }
    }

    /**
     * Resets all dots before marking one, so exactly one shows as selected. Needs initLayout to
     * have run first, and index must lie between 0 and the dot count minus 1.
     */
    public void selectCircle(int index) {
        for (int i = 0; i < circles.length; i++) {
            circles[i].setBackgroundResource(R.drawable.circle_unselected);
        }
        circles[index].setBackgroundResource(R.drawable.circle_selected);
    }
}
