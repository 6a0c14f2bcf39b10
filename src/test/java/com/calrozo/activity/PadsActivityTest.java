/*
 * Robolectric tests of the pads activity against the content server started for the class. They
 * cover the current preset's pads, their sound and light show, the effects panel, stepping through
 * presets, recording and the save dialog, a missing preset list, the bottom tabs and the alerts
 * shown after onboarding. Helpers at the end launch the activity and let the main looper run, find
 * the fragment in the main container, and send synthetic touches, since views are driven directly
 * rather than through a real screen. Robolectric resets application state such as preferences
 * between tests.
 */
package com.calrozo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.calrozo.controller.PadController;
import com.calrozo.data.DataProvider;
import com.calrozo.data.dto.Preset;
import com.calrozo.managers.ExternalStorageDirsManager;
import com.calrozo.stubserver.ContentServer;
import com.calrozo.ui.R;
import com.calrozo.ui.dialogs.RateUsDialog;
import com.calrozo.ui.dialogs.SpaceLeftDialog;
import com.calrozo.ui.lightShow.LightShowPadBackground;
import com.calrozo.ui.menuFragments.PresetListFragment;
import com.calrozo.ui.menuFragments.PresetPreviewFragment;
import com.calrozo.ui.menuFragments.RecordsFragment;
import com.calrozo.ui.menuFragments.SettingsFragment;
import com.calrozo.ui.menuFragments.padsFragment.PadsFragment;
import com.calrozo.util.PreferenceUtil;
import com.calrozo.wavfiletools.WavFile;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PadsActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class, before any activity is built.
        ContentServer.start();
    }

    @Test
    public void startsOnCurrentPresetWhosePadsPlayAndLightUpAndEffectsSetPitchAndHold() {
        // The controller is kept so the activity can be paused and resumed later in the test.
        ActivityController<PadsActivity> controller = Robolectric.buildActivity(PadsActivity.class).setup();
        PadsActivity activity = controller.get();
        idle(0);
        View root = current(activity).getView();
        // Preset 1 is PreferenceUtil's default current preset, so a fresh launch shows it.
        Preset preset = DataProvider.getPresetById(1);
        assertEquals(preset.name, text(root, R.id.pads_top_panel_preset_name));
        for (int i = 0; i < 12; i++) {
            // Filenames are split on underscores into at most three parts and the third is the
            // label, e.g. a_b_deep_kick.wav gives "deep kick" on the pad.
            String label = preset.padsInfo.get(i).getFilename(activity).split("_", 3)[2];
            assertEquals(label.replace(".wav", "").replace('_', ' '),
                    text(root.findViewById(PAD_IDS[i]), R.id.tvPad));
        }

        View pad = root.findViewById(R.id.llButton4);
        // Each pad view carries its PadController as its tag.
        PadController controllerOfPad = (PadController) pad.getTag();
        LightShowPadBackground pressed = pad.findViewById(R.id.button);
        // A second pad, expected to catch part of the light from the press.
        LightShowPadBackground neighbour = root.findViewById(R.id.llButton1).findViewById(R.id.button);
        touch(pad, MotionEvent.ACTION_DOWN);
        assertTrue(controllerOfPad.playing);
        // After 100 ms the pressed pad is at full light and the other pad at some fraction of it.
        idle(100);
        assertEquals(1f, pressed.getLight(), 0f);
        assertTrue(neighbour.getLight() > 0f);
        touch(pad, MotionEvent.ACTION_UP);
        assertFalse(controllerOfPad.playing);
        idle(4000); // the press and the welcome show settle
        assertEquals(0f, neighbour.getLight(), 0f);

        // The setting only takes effect after the pause and resume; then a press lights no other
        // pad.
        PreferenceUtil.setLightShowEnabled(activity, false);
        controller.pause().resume();
        touch(pad, MotionEvent.ACTION_DOWN);
        idle(100);
        assertEquals(0f, neighbour.getLight(), 0f);
        touch(pad, MotionEvent.ACTION_UP);

        root.findViewById(R.id.button_effects).performClick();
        idle(50); // laid out
        // Opening effects hides the top menu in its place.
        assertEquals(View.VISIBLE, root.findViewById(R.id.pads_screen_effects_menu).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.pads_screen_top_menu).getVisibility());
        SeekBar seek = root.findViewById(R.id.seekPitch);
        // Without hold the pitch springs back to the middle when the finger lifts.
        drag(seek);
        assertEquals(50, seek.getProgress());
        // Hold keeps the dragged pitch and swaps the lock image from open to closed.
        root.findViewById(R.id.toggleHold).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.toggleLockClosedImage).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.toggleLockOpenImage).getVisibility());
        drag(seek);
        assertTrue(seek.getProgress() > 50);
        // Releasing hold brings the pitch back to the middle, 50.
        root.findViewById(R.id.toggleHold).performClick();
        assertEquals(50, seek.getProgress());
        assertEquals(View.VISIBLE, root.findViewById(R.id.toggleLockOpenImage).getVisibility());
        root.findViewById(R.id.pads_screen_effect_menu_close_button).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.pads_screen_effects_menu).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.pads_screen_top_menu).getVisibility());
    }

    @Test
    public void nextAndPreviousLoadTheNeighbouringPresetsAndOneNotDownloadedShowsThePreview() {
        // The preview prepares the preset's audio preview.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        PadsActivity activity = launch();
        View root = current(activity).getView();
        List<Preset> presets = DataProvider.getPresets();
        // Neighbours wrap around the list; adding n before subtracting keeps the index
        // non-negative, e.g. first 0 of 5 gives previous 4.
        int n = presets.size();
        int first = presets.indexOf(DataProvider.getPresetById(1));

        root.findViewById(R.id.pads_top_panel_next_preset).performClick();
        idle(0);
        // The test expects both neighbours to show the preview card and the start preset not to,
        // and each shown preset to become the stored current one.
        assertShown(activity, root, presets.get((first + 1) % n), true);
        root.findViewById(R.id.pads_top_panel_prev_preset).performClick();
        idle(0);
        assertShown(activity, root, presets.get(first), false);
        root.findViewById(R.id.pads_top_panel_prev_preset).performClick();
        idle(0);
        assertShown(activity, root, presets.get((first + n - 1) % n), true);
    }

    @Test
    public void spaceWarningThenRecordingsLeaveWavsThatTheSaveDialogSavesSharesAndDeletes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Write permission is granted so recordings can go to the records directory.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PadsActivity activity = launch();
        idle(1500); // the player starts
        View root = current(activity).getView();
        Preset preset = DataProvider.getPresetById(1);
        File dir = ExternalStorageDirsManager.getRecordsDir(activity);
        // A finished recording waits in this temp file until the save dialog acts on it.
        File temp = new File(dir, activity.getString(R.string.pref_temp_file_name) + ".wav");

        ShadowStatFs.registerStats(dir, 100, 10, 10); // 40 KB free: short of the minimum
        root.findViewById(R.id.button_record).performClick();
        // The warning is a SpaceLeftDialog, opened instead of recording right away.
        SpaceLeftDialog warning = (SpaceLeftDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        warning.findViewById(R.id.dialog_message_button_2).performClick(); // don't warn again, record
        assertFalse(warning.isShowing());
        // Choosing not to be warned again is persisted, which the next recording test sets up
        // front.
        assertTrue(PreferenceUtil.isNotShowSpaceLeftWarning(activity));
        tapPadAndStop(root);

        View dialog = activity.findViewById(R.id.dialog_container_save_record);
        View enterText = activity.findViewById(R.id.dialog_container_enter_text_generic);
        TextView name = dialog.findViewById(R.id.save_record_name);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        // The temp file must already be a readable WAVE file with frames once recording stops.
        WavFile wav = WavFile.openWavFile(temp, true, true);
        assertTrue(wav.getNumFrames() > 0);
        wav.close();
        // The default name is the preset name with a counter, here 1.
        assertEquals(preset.name + " 1", name.getText().toString());
        // Tapping the name opens the text entry, whose OK renames the recording in the dialog.
        name.performClick();
        assertEquals(View.VISIBLE, enterText.getVisibility());
        ((EditText) enterText.findViewById(R.id.enter_text_edit)).setText("My beat");
        enterText.findViewById(R.id.enter_text_ok).performClick();
        dialog.findViewById(R.id.save_record_save).performClick();
        assertEquals(View.GONE, dialog.getVisibility());
        // Saving moves the temp file to the chosen name.
        assertTrue(new File(dir, "My beat.wav").exists());
        assertFalse(temp.exists());

        record(root);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        // Sharing stores the recording under its default name and sends it through the app's
        // FileProvider in an ACTION_SEND wrapped by a chooser.
        dialog.findViewById(R.id.save_record_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(FileProvider.getUriForFile(activity, "com.calrozo.ui.fileprovider", new File(dir, preset.name + " 1.wav")),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getString(R.string.pref_app_name)));

        record(root);
        // Back closes the dialog only; the activity stays and the unsaved temp file is kept.
        activity.onBackPressed();
        assertEquals(View.GONE, dialog.getVisibility());
        assertFalse(activity.isFinishing());
        assertTrue(temp.exists());

        record(root);
        // With the old temp file still present, the next recording goes to a name with " (1)"
        // added.
        File second = new File(dir, activity.getString(R.string.pref_temp_file_name) + " (1).wav");
        assertTrue(second.exists());
        // Delete removes that file and closes the dialog.
        dialog.findViewById(R.id.save_record_delete).performClick();
        assertFalse(second.exists());
        assertEquals(View.GONE, dialog.getVisibility());
    }

    @Test
    public void aRecordingStartedBeforeSwitchingToAPresetNotDownloadedStillStops() {
        // Gives the preview's media a duration so preparing it succeeds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Skips the space warning so the record button starts recording at once.
        PreferenceUtil.setNotShowSpaceLeftWarning(app);
        PadsActivity activity = launch();
        idle(1500);
        View root = current(activity).getView();
        ImageView record = root.findViewById(R.id.button_record_image);
        root.findViewById(R.id.button_record).performClick();
        // The record image's source drawable tells whether recording is on.
        assertEquals(R.drawable.btn_record_active, shadowOf(record.getDrawable()).getCreatedFromResId());
        root.findViewById(R.id.pads_top_panel_next_preset).performClick();
        idle(0);
        // After moving to the next preset, which shows its preview, the same button must still end
        // the recording.
        root.findViewById(R.id.button_record).performClick();
        assertEquals(R.drawable.btn_record, shadowOf(record.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withNoPresetsParsedThePadsSayThePresetIsNotFound() throws Exception {
        // Clears DataProvider's static preset list by reflection, as after a failed parse; the
        // finally block puts the parsed list back even if the assertion fails.
        Field presets = DataProvider.class.getDeclaredField("presetsList");
        presets.setAccessible(true);
        Object parsed = presets.get(null);
        presets.set(null, null);
        try {
            PadsActivity activity = launch();
            // The toast text is the not-found message formatted with the contact email.
            assertEquals(activity.getString(R.string.presetLoading_toast_presetNotFoundById,
                    activity.getString(R.string.pref_contact_email)), ShadowToast.getTextOfLatestToast());
        } finally {
            presets.set(null, parsed);
        }
    }

    @Test
    public void bottomTabsSwitchFragments() {
        PadsActivity activity = launch();
        BottomNavigationView tabs = activity.findViewById(R.id.main_activity_bottom_navigation_view);
        // Selecting a tab id swaps the fragment in the main container; idle(0) lets the
        // transaction run.
        tabs.setSelectedItemId(R.id.bottom_navigation_action_sounds);
        idle(0);
        assertTrue(current(activity) instanceof PresetListFragment);
        tabs.setSelectedItemId(R.id.bottom_navigation_action_records);
        idle(0);
        assertTrue(current(activity) instanceof RecordsFragment);
        tabs.setSelectedItemId(R.id.bottom_navigation_action_more);
        idle(0);
        assertTrue(current(activity) instanceof SettingsFragment);
        tabs.setSelectedItemId(R.id.bottom_navigation_action_play);
        idle(0);
        assertTrue(current(activity) instanceof PadsFragment);
    }

    @Test
    public void afterOnboardingTheRhythmsAlertShowsOnceThenRateUsOnceItsHoursHavePassed() {
        Application app = RuntimeEnvironment.getApplication();
        // pref_rateus_time is in hours, and times 3600000 gives milliseconds; a last rate-us two
        // periods back makes the prompt due.
        long hours = app.getResources().getInteger(R.integer.pref_rateus_time) * 3600000L;
        PreferenceUtil.setLastRateUs(app, System.currentTimeMillis() - 2 * hours);
        // Without the onboarding flag no dialog opens, even though rate-us is due.
        launch();
        assertNull(ShadowDialog.getLatestDialog());

        // commit writes synchronously, so the next launch reads the flag.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_is_onboarding_shown), true).commit();
        PadsActivity activity = launch();
        AlertDialog rhythms = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(rhythms);
        // The alert's positive button must open the rhythms link in a viewer.
        rhythms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(app.getString(R.string.pref_rhythms_link_url), open.getDataString());

        // The rhythms alert shows once; the following launch shows the rate-us dialog instead.
        launch();
        RateUsDialog rateUs = (RateUsDialog) ShadowDialog.getLatestDialog();
        assertTrue(rateUs.isShowing());
        rateUs.findViewById(R.id.dialog_message_button_2).performClick(); // remind me later
        assertFalse(rateUs.isShowing());
        // Remind-later pushes the stored time into the future, so the prompt is no longer due.
        assertTrue(PreferenceUtil.getLastRateUs(app) > System.currentTimeMillis());
        launch();
        // The latest dialog is still the old one, so the fourth launch opened none.
        assertSame(rateUs, ShadowDialog.getLatestDialog());
    }

    private static final int[] PAD_IDS = {R.id.llButton0, R.id.llButton1, R.id.llButton2, R.id.llButton3,
            R.id.llButton4, R.id.llButton5, R.id.llButton6, R.id.llButton7, R.id.llButton8,
            R.id.llButton9, R.id.llButton10, R.id.llButton11};

    private static PadsActivity launch() {
        PadsActivity activity = Robolectric.buildActivity(PadsActivity.class).setup().get();
        idle(0);
        return activity;
    }

    /**
     * Advances the main looper's clock by millis and runs every task due by then; 0 runs only what
     * is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The top-level fragment in the main container, the one the bottom tabs swap.
     */
    private static Fragment current(PadsActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_fragment_container);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action, float x) {
        // An event at (x, 1) with zero down and event times; recycle returns it to MotionEvent's
        // pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void touch(View view, int action) {
        touch(view, action, 1);
    }

    /** Drags the slider to 90 % and lifts the finger. */
    private static void drag(SeekBar seek) {
        // The seek bar must be laid out, or 90 % of its width would be 0.
        assertTrue(seek.getWidth() > 0);
        touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth() * 0.9f);
        touch(seek, MotionEvent.ACTION_UP, seek.getWidth() * 0.9f);
    }

    private static void record(View root) throws InterruptedException {
        root.findViewById(R.id.button_record).performClick();
        tapPadAndStop(root);
    }

    /** Taps a pad while the mixer runs in real time, then stops the recording. */
    private static void tapPadAndStop(View root) throws InterruptedException {
        View pad = root.findViewById(R.id.llButton0);
        touch(pad, MotionEvent.ACTION_DOWN);
        // Sleeps in real time, as advancing the looper clock would not move the mixer; the final
        // idle(0) runs what stopping posted.
        Thread.sleep(150);
        touch(pad, MotionEvent.ACTION_UP);
        root.findViewById(R.id.button_record).performClick();
        idle(0);
    }

    private static void assertShown(PadsActivity activity, View root, Preset preset, boolean preview) {
        assertEquals(preset.name, text(root, R.id.pads_top_panel_preset_name));
        assertEquals((int) preset.id, PreferenceUtil.getCurrentPresetId(activity));
        // The preview shows in the nested container, and its card holds a PresetPreviewFragment
        // exactly when a preview is expected.
        assertEquals(preview ? View.VISIBLE : View.GONE, root.findViewById(R.id.pads_nested_fragment_container).getVisibility());
        Fragment nested = activity.getSupportFragmentManager().findFragmentById(R.id.pads_nested_fragment_container_card);
        assertEquals(preview, nested instanceof PresetPreviewFragment);
    }
}
