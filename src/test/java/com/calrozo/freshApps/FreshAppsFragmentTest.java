/*
 * Robolectric tests for the fresh-apps fragment placed in PadsActivity's fragment container. The
 * first starts the content server, runs the main looper until a downloaded config adds a third
 * list entry, then clicks it and expects a view intent for a store page. The second stores a
 * config in the activity's preferences first and expects an empty list.
 */
package com.calrozo.freshApps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calrozo.activity.PadsActivity;
import com.calrozo.stubserver.ContentServer;
import com.calrozo.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FreshAppsFragmentTest {

    @Test
    public void listsTheBundledAppsThenTheDownloadedOnesAndOpensALink() throws Exception {
        ContentServer.start();
        PadsActivity activity = Robolectric.buildActivity(PadsActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_activity_fragment_container, new FreshAppsFragment()).commitNow();
        ListView list = activity.findViewById(R.id.fresh_apps_list_view);
        // Right after commitNow, before any download result is delivered, the list already holds
        // two entries.
        assertEquals(2, list.getAdapter().getCount());

        // Polls at most 100 times, 50 ms apart, so about 5 seconds, idling the main looper each
        // time so posted results reach the adapter; it stops as soon as the count leaves 2.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, list.getAdapter().getCount());
        // Position 2 is the third entry, the one the download added.
        View item = list.getAdapter().getView(2, null, list);
        assertEquals("Drum Coach", ((TextView) item.findViewById(R.id.fresh_apps_list_item_title_text)).getText().toString());
        item.findViewById(R.id.fresh_apps_clickable_list_item).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.drumcoach", intent.getDataString());
    }

    @Test
    public void aStoredConfigThatDoesNotParseShowsAnEmptyList() {
        PadsActivity activity = Robolectric.buildActivity(PadsActivity.class).setup().get();
        // commit rather than apply writes the values before the fragment reads them; the config is
        // a one-entry array holding only an id.
        activity.getPreferences(Context.MODE_PRIVATE).edit()
                .putBoolean("fresh_apps_flag_has_updated_version", true)
                .putString("fresh_apps_config", "[{\"id\": 1}]").commit();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_activity_fragment_container, new FreshAppsFragment()).commitNow();
        assertEquals(0, ((ListView) activity.findViewById(R.id.fresh_apps_list_view)).getAdapter().getCount());
    }
}
