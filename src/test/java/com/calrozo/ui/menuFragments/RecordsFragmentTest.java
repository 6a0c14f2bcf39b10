/*
 * Robolectric tests of the records tab in PadsActivity: listing WAV recordings once the storage
 * permission is granted, playing and stopping one, and renaming and deleting one through the
 * save-record dialog. setUp launches the activity and resolves the records directory, and wav()
 * writes files there before the tab is opened, because the tab reads the directory when it is
 * shown or when the permission result arrives. The TestUi helpers idle the main looper after each
 * click and lay the list out so that rows can be read.
 */
package com.calrozo.ui.menuFragments;

import static com.calrozo.ui.menuFragments.TestUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.activity.PadsActivity;
import com.calrozo.adapter.RecordsAdapter;
import com.calrozo.managers.ExternalStorageDirsManager;
import com.calrozo.ui.R;
import com.calrozo.wavfiletools.WavFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RecordsFragmentTest {

    /**
     * Used both to grant the permission on the shadow application and as the permission name in
     * the activity's result callback.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private PadsActivity mActivity;
    private File mDir;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(PadsActivity.class).setup().get();
        // Same directory the fragment lists, so files written by wav() show up as rows.
        mDir = ExternalStorageDirsManager.getRecordsDir(mActivity);
    }

    @Test
    public void asksForStorageThenListsRecordsNewestFirst() throws Exception {
        // A fixed old timestamp makes this file older than "New beat", which keeps the current
        // time, so the newest-first order puts it second; 75 s is later checked as "1:15".
        wav("Old beat", 75).setLastModified(1_000_000_000L);
        wav("New beat", 5);
        RecyclerView list = openTab();
        // Without the permission the tab asks through a dialog and leaves the list empty.
        assertEquals(mActivity.getString(R.string.permissionDialog_text_requiredExternalStoragePermission),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, list.getAdapter().getItemCount());

        shadowOf(mActivity.getApplication()).grantPermissions(STORAGE);
        // Granting on the shadow alone does not reload the list; the activity's result callback
        // with a granted entry is what makes the two rows appear.
        mActivity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("New beat", text(row(list, 0), R.id.records_list_item_file_name));
        View old = row(list, 1);
        assertEquals("Old beat", text(old, R.id.records_list_item_file_name));
        // Duration shows as minutes:seconds, so 75 s becomes 1:15.
        assertEquals("1:15", text(old, R.id.records_list_item_duration));
        // The date column uses the default locale's medium date and short time.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(1_000_000_000L)),
                text(old, R.id.records_list_item_modification_date));
    }

    @Test
    public void playsAndStopsARecord() throws Exception {
        // Every data source reports 5000 ms of audio and no preparation delay, so the player can
        // start the silent 5 s file at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        wav("Beat", 5);
        ImageView play = row(openGrantedTab(), 0).findViewById(R.id.records_list_item_button_play);
        // The first click starts playback and swaps the icon to pause; the second stops it and
        // restores play.
        play.performClick();
        assertEquals(R.drawable.circle_icon_pause, drawableOf(play));
        play.performClick();
        assertEquals(R.drawable.circle_icon_play, drawableOf(play));

        // Leaving the tab while a record plays lets its player go.
        play.performClick();
        // The adapter keeps its player in a private field, read here by reflection so its shadow
        // state can be checked after the tab changes.
        Field player = RecordsAdapter.class.getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        RecordsFragment fragment = (RecordsFragment) mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.main_activity_fragment_container);
        MediaPlayer mediaPlayer = (MediaPlayer) player.get(fragment.mRecordsAdapter);
        // Switching to the sounds tab must leave the player in the END state, that is, released.
        selectTab(mActivity, R.id.bottom_navigation_action_sounds);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
    }

    @Test
    public void renamesAndDeletesARecord() throws Exception {
        wav("Beat", 5);
        RecyclerView list = openGrantedTab();
        openMore(list);
        // The more button opens the save-record dialog for that row.
        assertEquals(View.VISIBLE, visibility(mActivity, R.id.dialog_container_save_record));
        // The name field opens a text entry; OK applies the new name and save renames the file on
        // disk.
        click(mActivity, R.id.save_record_name);
        ((EditText) mActivity.findViewById(R.id.enter_text_edit)).setText("Renamed");
        click(mActivity, R.id.enter_text_ok);
        click(mActivity, R.id.save_record_save);
        File renamed = new File(mDir, "Renamed.wav");
        // The rename must both create Renamed.wav and remove Beat.wav.
        assertTrue(renamed.exists() && !new File(mDir, "Beat.wav").exists());
        assertEquals("Renamed", text(row(list, 0), R.id.records_list_item_file_name));

        openMore(list);
        click(mActivity, R.id.save_record_delete);
        assertFalse(renamed.exists());
        assertEquals(0, list.getAdapter().getItemCount());
        // With no rows left the empty-state view is shown.
        assertEquals(View.VISIBLE, visibility(mActivity, R.id.records_list_empty_state));
    }

    /** A mono 16-bit WAV of 100 frames a second. */
    private File wav(String name, int seconds) throws Exception {
        // The records directory may not exist yet in a fresh test environment.
        mDir.mkdirs();
        File file = new File(mDir, name + ".wav");
        WavFile wavFile = WavFile.newWavFile(file, 1, seconds * 100L, 16, 100);
        // Writes all-zero samples, that is, silence.
        wavFile.writeFrames(new int[seconds * 100], seconds * 100);
        wavFile.close();
        return file;
    }

    private RecyclerView openTab() {
        selectTab(mActivity, R.id.bottom_navigation_action_records);
        return mActivity.findViewById(R.id.records_list_recycler_view);
    }

    /**
     * Grants before opening, so the tab lists the files at once without the permission dialog.
     */
    private RecyclerView openGrantedTab() {
        shadowOf(mActivity.getApplication()).grantPermissions(STORAGE);
        return openTab();
    }

    private void openMore(RecyclerView list) {
        row(list, 0).findViewById(R.id.records_list_item_button_more).performClick();
    }
}
