package com.calrozo.ui.menuFragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.ui.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shortcuts shared by the tab and preview tests. */
final class TestUi {

    /** Runs what is due on the main looper, including one round of the 16 ms refresh loops. */
    static void idle() {
        // 20 ms is more than one 16 ms tick, so each refresh loop runs once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Work posted by the click runs before the caller asserts.
        idle();
    }

    static void selectTab(Activity activity, int itemId) {
        ((BottomNavigationView) activity.findViewById(R.id.main_activity_bottom_navigation_view)).setSelectedItemId(itemId);
        idle();
    }

    static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Lays the list out on a tall screen so that every row is bound. */
    static View row(RecyclerView list, int position) {
        // Idling first applies pending adapter updates before the layout.
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // A row that is not laid out gives a null holder, and this line then throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int drawableOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Waits up to 5 s for background work (downloads, fetches) that ends on the main looper. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // 100 tries of 50 ms is 5 s; on timeout it returns quietly, so the caller must assert the
        // result.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }
}
