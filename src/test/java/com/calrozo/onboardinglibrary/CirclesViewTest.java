/*
 * Builds a CirclesView with three circles on a Robolectric application context, selects two of
 * them in turn, and checks each circle's background drawable and left margin.
 */
package com.calrozo.onboardinglibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CirclesViewTest {

    @Test
    public void selectingACircleLeavesOnlyThatOneSelected() {
        Context context = RuntimeEnvironment.getApplication();
        CirclesView circles = new CirclesView(context);
        circles.initLayout(context, 3);

        // Selecting 2 and then 1 checks that a new selection also clears the old one, not just
        // that it sets a drawable.
        circles.selectCircle(2);
        circles.selectCircle(1);

        assertEquals(3, circles.getChildCount());
        for (int i = 0; i < 3; i++) {
            int expected = i == 1 ? R.drawable.circle_selected : R.drawable.circle_unselected;
            // getCreatedFromResId gives the drawable resource the background was inflated from, so
            // selected and unselected circles can be told apart.
            assertEquals(expected, shadowOf(circles.getChildAt(i).getBackground()).getCreatedFromResId());
        }
        // Only the first and third margins are checked: the first circle gets no spacing and the
        // third gets the default spacing.
        int spacing = context.getResources().getDimensionPixelSize(R.dimen.default_circle_spacing);
        assertEquals(0, ((CirclesView.LayoutParams) circles.getChildAt(0).getLayoutParams()).leftMargin);
        assertEquals(spacing, ((CirclesView.LayoutParams) circles.getChildAt(2).getLayoutParams()).leftMargin);
    }
}
