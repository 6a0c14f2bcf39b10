/*
 * Opens PresetPreviewActivity with a preset id in its intent extra and drives the preview screen
 * with TestUi helpers. setUp gives every media source a 5000 ms duration, starts the stub content
 * server and resets the test BillingClient. The tests follow audio play and pause through a view
 * rebuild and the removal of the fragment, and check the video link and the favourite toggle.
 * Others check a download that is cancelled and then completed, opening a preset, the store for a
 * premium preset, and a sponsored preset unlocked by an ad shown over the pads. assertOpened
 * checks the common end: the preset is current, and the activity returned RESULT_OK and is
 * finishing.
 */
package com.calrozo.ui.menuFragments;

import static com.calrozo.ui.menuFragments.TestUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;
import com.calrozo.activity.PadsActivity;
import com.calrozo.activity.PresetPreviewActivity;
import com.calrozo.data.DataProvider;
import com.calrozo.managers.FavouritePresetsManager;
import com.calrozo.network.presetsDownloadManager.PresetFilesUtils;
import com.calrozo.stubserver.ContentServer;
import com.calrozo.subscriptions.purchases.BillingConstants;
import com.calrozo.ui.R;
import com.calrozo.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PresetPreviewFragmentTest {

    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        // ShadowMediaPlayer needs media info for any source it prepares; this one gives every
        // source 5000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ContentServer.start();
        BillingClient.resetForTesting();
    }

    @Test
    public void playsAndPausesTheAudioPreview() {
        preview(2);
        ImageView play = mActivity.findViewById(R.id.preset_preview_play_audio_preview);
        click(mActivity, R.id.preset_preview_play_audio_preview);
        // The button shows pause while audio plays and goes back to play when paused.
        assertEquals(R.drawable.ic_round_pause_circle_filled, drawableOf(play));
        click(mActivity, R.id.preset_preview_play_audio_preview);
        assertEquals(R.drawable.circle_icon_play, drawableOf(play));

        // The same fragment makes its view again (as after a back stack return), then goes.
        FragmentManager fragments = ((FragmentActivity) mActivity).getSupportFragmentManager();
        PresetPreviewFragment fragment = (PresetPreviewFragment) fragments.findFragmentById(R.id.activity_preview_preset_fragment_container);
        // EMULATE has the shadow player react to calls made in the wrong state instead of ignoring
        // them, so the rebuilt view must leave the player usable.
        shadowOf(fragment.mMediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        fragments.beginTransaction().detach(fragment).commitNow();
        fragments.beginTransaction().attach(fragment).commitNow();
        idle();
        click(mActivity, R.id.preset_preview_play_audio_preview);
        assertTrue(fragment.mMediaPlayer.isPlaying());
        fragments.beginTransaction().remove(fragment).commitNow();
        // Removing the fragment must release its player, which puts it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(fragment.mMediaPlayer).getState());
    }

    @Test
    public void opensTheVideo() {
        // The preset object from DataProvider is changed before the preview reads it.
        DataProvider.getPresetById(2).videoPreview = "vid42";
        preview(2);
        click(mActivity, R.id.preset_preview_play_video);
        // Without the YouTube app the video opens in the browser.
        assertEquals("https://www.youtube.com/watch?v=vid42", shadowOf(mActivity).getNextStartedActivity().getDataString());
    }

    @Test
    public void togglesTheFavourite() {
        preview(2);
        ImageView favourite = mActivity.findViewById(R.id.preset_preview_favorite);
        click(mActivity, R.id.preset_preview_favorite);
        assertTrue(FavouritePresetsManager.isPresetFavourite("2"));
        assertEquals(R.drawable.icon_fav_active, drawableOf(favourite));
        click(mActivity, R.id.preset_preview_favorite);
        assertFalse(FavouritePresetsManager.isPresetFavourite("2"));
        assertEquals(R.drawable.icon_fav_normal, drawableOf(favourite));
    }

    @Test
    public void getDownloadsWithProgressAndCancelStopsIt() throws Exception {
        preview(2);
        // Get shows the download panel with a progress text; cancel hides it again and brings back
        // the get panel.
        click(mActivity, R.id.preset_preview_get_button);
        assertEquals(View.VISIBLE, visibility(mActivity, R.id.preset_preview_download));
        assertFalse(text(mActivity.getWindow().getDecorView(), R.id.preset_preview_download_progress_text).isEmpty());
        click(mActivity, R.id.preset_preview_cancel_download);
        assertEquals(View.VISIBLE, visibility(mActivity, R.id.preset_preview_get));
        assertEquals(View.GONE, visibility(mActivity, R.id.preset_preview_download));

        click(mActivity, R.id.preset_preview_get_button);
        // The second download runs to completion, after which the activity finishes on its own.
        waitUntil(mActivity::isFinishing);
        assertTrue(PresetFilesUtils.isPresetDownloaded(mActivity, DataProvider.getPresetById(2)));
        assertOpened(2);
    }

    @Test
    public void openMakesItTheCurrentPresetAndReturnsToThePads() {
        // Preset 3 is made current first, so assertOpened(1) shows that opening changed it.
        PreferenceUtil.setCurrentPresetId(RuntimeEnvironment.getApplication(), 3);
        preview(1);
        click(mActivity, R.id.preset_preview_open_button);
        assertOpened(1);
    }

    @Test
    public void tryForFreeGoesToTheStoreAndThePremiumPresetStaysLocked() {
        preview(3);
        click(mActivity, R.id.preset_preview_try_for_free);
        // Try for free launches the weekly SKU, and the preset stays locked: get and open stay
        // hidden.
        assertEquals(BillingConstants.SKU_ID_WEEK, BillingClient.getLastLaunchedSkuForTesting());
        assertEquals(View.VISIBLE, visibility(mActivity, R.id.preset_preview_try_for_free_or_watch_ads));
        assertEquals(View.GONE, visibility(mActivity, R.id.preset_preview_get));
        assertEquals(View.GONE, visibility(mActivity, R.id.preset_preview_open));
    }

    @Test
    public void watchingTheAdOfASponsoredPresetDownloadsItAndThePadsOpenIt() throws Exception {
        // With sponsored preset 4 current, the pads activity starts with its nested container
        // shown. After the ad is watched, the success toast appears and the container is hidden.
        PreferenceUtil.setCurrentPresetId(RuntimeEnvironment.getApplication(), 4);
        mActivity = Robolectric.buildActivity(PadsActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, visibility(mActivity, R.id.pads_nested_fragment_container));
        click(mActivity, R.id.preset_preview_watch_ads);
        assertEquals(mActivity.getString(R.string.presetPreview_sponsoredAds_success), ShadowToast.getTextOfLatestToast());
        waitUntil(() -> visibility(mActivity, R.id.pads_nested_fragment_container) == View.GONE);
        assertEquals(View.GONE, visibility(mActivity, R.id.pads_nested_fragment_container));
    }

    private void preview(int presetId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PresetPreviewActivity.class)
                .putExtra("PresetPreviewFragment_PARAM_PRESET_ID", presetId);
        // The activity is built and set up with the intent, so the preset id is available from the
        // start.
        mActivity = Robolectric.buildActivity(PresetPreviewActivity.class, intent).setup().get();
        idle();
    }

    private void assertOpened(int presetId) {
        assertEquals(presetId, PreferenceUtil.getCurrentPresetId(mActivity));
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertTrue(mActivity.isFinishing());
    }
}
