/*
 * Tests the ads configuration path from download to click. The local ContentServer starts once for
 * the class; the test deletes the downloaded ads file, checks the fallback configuration, then
 * asks the manager to download from pref_ads_path and waits on the main looper until the update
 * listener fires. The downloaded ads then feed an AdsFlipperView in a plain Activity, and clicking
 * its first row must start an ACTION_VIEW intent for that ad's link.
 */
package com.calrozo.ui.view.AdsFlipper;

import static com.calrozo.network.MainLooperWaits.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.GenreApplication;
import com.calrozo.stubserver.ContentServer;
import com.calrozo.ui.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AdsFlipperManagerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is shared by every test in the class, so it starts once before any of them.
        ContentServer.start();
    }

    @Test
    public void fetchesTheAdsConfigAndTheFlipperOpensAnAdsLink() throws Exception {
        GenreApplication app = (GenreApplication) RuntimeEnvironment.getApplication();
        AdsFlipperManager manager = app.getAdsFlipperManager();
        File adsFile = new File(app.getFilesDir(), app.getString(R.string.pref_ads_file_name));
        // delete() must return true, so the ads file already exists when the test starts.
        assertTrue(adsFile.delete());
        // Without a downloaded file the bundled asset answers.
        assertEquals(2, manager.getAdsConfig(app).length);

        // A one-element array lets the lambda store the ads, since a local variable captured by a
        // lambda must be effectively final.
        final AdsFlipperAd[][] updated = {null};
        manager.setOnAdsFlipperConfigUpdateListener(ads -> updated[0] = ads);
        manager.updateAdsConfig(app, app.getString(R.string.pref_ads_path));
        // The download completes on another thread and reports on the main looper, so the test
        // idles until the listener has run.
        idleUntil("the ads config", () -> updated[0] != null);
        assertTrue(adsFile.isFile());
        AdsFlipperAd first = updated[0][0];
        assertEquals(2, updated[0].length);
        // The first ad of the update has orderBy 2.
        assertEquals(2, first.orderBy);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdsFlipperView flipper = new AdsFlipperView(activity);
        flipper.setActivity(activity);
        flipper.setAds(updated[0]);
        activity.setContentView(flipper);
        // Idling lets the RecyclerView lay out, so that getChildAt(0) gives a row to click.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recyclerView = flipper.findViewById(R.id.ads_flipper_recycler_view);
        assertEquals(View.VISIBLE, recyclerView.getVisibility());
        recyclerView.getChildAt(0).performClick();
        // Robolectric records the intents the activity starts; the next one is the click's
        // ACTION_VIEW with the ad link as its data.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(first.link, intent.getDataString());
    }
}
