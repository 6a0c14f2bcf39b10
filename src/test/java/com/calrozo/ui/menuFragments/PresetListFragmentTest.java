/*
 * Opens the pads activity on the sounds tab and reads PresetListFragment's views directly. The
 * preset names come from the stub config. Row 0 of the recycler view is the ads strip, so names()
 * reads from row 1. The tests cover the three tabs, a view rebuilt by detach and attach, and pull
 * to refresh against a changed copy of the config. They also cover the per-row more menu and the
 * ads strip.
 */
package com.calrozo.ui.menuFragments;

import static com.calrozo.ui.menuFragments.TestUi.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calrozo.activity.PadsActivity;
import com.calrozo.data.DataProvider;
import com.calrozo.data.dto.Pad;
import com.calrozo.managers.FavouritePresetsManager;
import com.calrozo.stubserver.ContentServer;
import com.calrozo.ui.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The sounds tab: its three lists, pull to refresh, the more menu and the ads strip. */
@RunWith(RobolectricTestRunner.class)
public class PresetListFragmentTest {

    private PadsActivity mActivity;
    private PresetListFragment mFragment;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(PadsActivity.class).setup().get();
        selectTab(mActivity, R.id.bottom_navigation_action_sounds);
        mFragment = (PresetListFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.main_activity_fragment_container);
    }

    @Test
    public void tabsListAllDownloadedAndFavouritePresets() {
        assertEquals(asList("Electro Start", "House Groove", "Trap Premium", "Hip Hop Sponsored"), names());
        // The second tab lists only Electro Start; the third, favourites, starts empty and shows
        // its empty state in place of the list.
        selectType(1);
        assertEquals(asList("Electro Start"), names());
        selectType(2);
        assertEquals(View.VISIBLE, mFragment.mFavoritesEmptyState.getVisibility());
        assertEquals(View.GONE, mFragment.mRecyclerView.getVisibility());

        // The favourite is added outside the fragment. Switching away and back makes the
        // favourites tab read it, and the list then shows Trap Premium.
        FavouritePresetsManager.addPresetToFavourites(mActivity, "3");
        selectType(0);
        selectType(2);
        assertEquals(asList("Trap Premium"), names());
        assertEquals(View.GONE, mFragment.mFavoritesEmptyState.getVisibility());
    }

    @Test
    public void aViewMadeAgainListsThePresetsWithTheNewAdsStrip() {
        // Detaching and attaching destroys and rebuilds the fragment's view while keeping the same
        // fragment instance.
        mActivity.getSupportFragmentManager().beginTransaction().detach(mFragment).commitNow();
        mActivity.getSupportFragmentManager().beginTransaction().attach(mFragment).commitNow();
        assertEquals(asList("Electro Start", "House Groove", "Trap Premium", "Hip Hop Sponsored"), names());
        // assertSame checks that row 0 is the ads strip view the fragment now holds, not one left
        // over from the old view.
        assertSame(mFragment.mAdsFlipperView, row(mFragment.mRecyclerView, 0));
    }

    @Test
    public void pullToRefreshPicksUpAChangedConfig() throws Exception {
        // A copy of the stub config with House Groove renamed goes into a temporary www folder.
        // stub.www is set to that folder before ContentServer.start and is cleared in finally.
        Path www = Files.createTempDirectory("www");
        Files.createDirectories(www.resolve("presets"));
        Files.write(www.resolve("presets/presets_config.json"), new String(Files.readAllBytes(
                Paths.get("stubs/server/www/presets/presets_config.json"))).replace("House Groove", "House Remix").getBytes());
        System.setProperty("stub.www", www.toString());
        try {
            ContentServer.start();
            // The listener is stored in SwipeRefreshLayout's private mListener, so reflection
            // fires onRefresh as a pull gesture would, without touch events.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(mFragment.mSwipeRefreshLayout)).onRefresh();
            // Refreshing stays on until the new list arrives, and is off again once the renamed
            // preset shows.
            assertTrue(mFragment.mSwipeRefreshLayout.isRefreshing());
            waitUntil(() -> names().contains("House Remix"));
            assertEquals(asList("Electro Start", "House Remix", "Trap Premium", "Hip Hop Sponsored"), names());
            assertFalse(mFragment.mSwipeRefreshLayout.isRefreshing());
        } finally {
            System.clearProperty("stub.www");
        }
    }

    @Test
    public void moreMenuOpensThePreviewTogglesTheFavouriteAndDeletesFiles() throws Exception {
        // An empty file for each of preset 2's pads in filesDir/2 gives the delete entry files to
        // remove.
        File presetDir = new File(mActivity.getFilesDir(), "2");
        presetDir.mkdirs();
        for (Pad pad : DataProvider.getPresetById(2).padsInfo) {
            new File(presetDir, pad.getFilename(mActivity)).createNewFile();
        }
        ListView menu = openMenu(2);
        // The menu has three entries, used below in order: preview, favourite toggle, delete.
        assertEquals(3, menu.getAdapter().getCount());
        menu.performItemClick(null, 0, 0);
        // Preview starts an activity whose extra carries the preset id.
        assertEquals(2, shadowOf(mActivity).getNextStartedActivity().getIntExtra("PresetPreviewFragment_PARAM_PRESET_ID", 0));

        // Each openMenu call opens a new popup; toggling twice leaves the preset no longer a
        // favourite.
        openMenu(2).performItemClick(null, 1, 0);
        assertTrue(FavouritePresetsManager.isPresetFavourite("2"));
        openMenu(2).performItemClick(null, 1, 0);
        assertFalse(FavouritePresetsManager.isPresetFavourite("2"));

        openMenu(2).performItemClick(null, 2, 0);
        // The folder is still there until the confirmation dialog's positive button is clicked.
        assertTrue(presetDir.exists());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the deletion run before the folder is checked.
        idle();
        assertFalse(presetDir.exists());
    }

    @Test
    public void adsStripShowsTheAds() {
        RecyclerView ads = mFragment.mAdsFlipperView.findViewById(R.id.ads_flipper_recycler_view);
        assertEquals(View.VISIBLE, ads.getVisibility());
        // The strip's recycler view holds two ads.
        assertEquals(2, ads.getAdapter().getItemCount());
    }

    private ListView openMenu(int position) {
        row(mFragment.mRecyclerView, position).findViewById(R.id.presets_list_item_button_more).performClick();
        // The more menu is the latest popup window, and its content is a ListView.
        return (ListView) shadowOf(mActivity.getApplication()).getLatestPopupWindow().getContentView();
    }

    private void selectType(int position) {
        ((TabLayout) mActivity.findViewById(R.id.presets_list_type_selector)).getTabAt(position).select();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Starts at 1, skipping the ads strip in row 0.
        for (int i = 1; i < mFragment.mRecyclerView.getAdapter().getItemCount(); i++) {
            names.add(text(row(mFragment.mRecyclerView, i), R.id.presets_list_item_name));
        }
        return names;
    }
}
