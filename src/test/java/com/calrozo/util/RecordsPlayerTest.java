/*
 * Tests the static RecordsPlayer, which holds one MediaPlayer in its static mPlayer field. setUp
 * makes every data source report 1000 ms, and tearDown calls stop() so that a player left from one
 * test cannot affect the next. The tests cover a file that fails to open, and a second start()
 * that releases the first player and whose progress bar is back at 0 once playback ends.
 */
package com.calrozo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.calrozo.data.dto.RecordItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecordsPlayerTest {

    private LinearLayout mRows;

    @Before
    public void setUp() {
        // Any path is given a 1000 ms duration, so the records need no real files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mRows = new LinearLayout(activity);
        activity.setContentView(mRows);
    }

    @After
    public void tearDown() {
        // The player is static and lives across tests, so it is stopped after each one.
        RecordsPlayer.stop();
    }

    @Test
    public void aRecordThatCannotBeOpenedIsNotPlayed() {
        RecordItem record = record("missing");
        // setDataSource throws this IOException for the record's path, so the record cannot be
        // opened.
        ShadowMediaPlayer.addException(DataSource.toDataSource(record.filePath), new IOException("no such file"));
        View row = new View(mRows.getContext());
        RecordsPlayer.start(record, progress(), row);
        assertFalse(RecordsPlayer.isCurrentlyPlaying(record));
        // The row gets no background, so a failed start does not mark the row as playing.
        assertNull(row.getBackground());
    }

    @Test
    public void anotherRecordReleasesTheFirstAndProgressEndsWithThePlayback() throws Exception {
        RecordsPlayer.start(record("first"), progress(), new View(mRows.getContext()));
        MediaPlayer first = player();
        RecordItem second = record("second");
        ProgressBar progress = progress();
        RecordsPlayer.start(second, progress, new View(mRows.getContext()));
        // Starting a second record moves the first player to END, that is, releases it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // 1500 ms of looper time is more than the 1000 ms duration, so the second playback has
        // completed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(RecordsPlayer.isCurrentlyPlaying(second));
        // A progress loop that is still running would set the finished position again.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // After playback ends the progress bar must be back at 0.
        assertEquals(0, progress.getProgress());
    }

    private static RecordItem record(String name) {
        RecordItem record = new RecordItem();
        // The path need not exist, since the shadow player takes its duration from the media info
        // provider.
        record.filePath = "/records/" + name + ".wav";
        return record;
    }

    private ProgressBar progress() {
        ProgressBar progress = new ProgressBar(mRows.getContext(), null, android.R.attr.progressBarStyleHorizontal);
        mRows.addView(progress);
        return progress;
    }

    private static MediaPlayer player() throws Exception {
        Field player = RecordsPlayer.class.getDeclaredField("mPlayer");
        player.setAccessible(true);
        // The field is static, so it is read with a null target.
        return (MediaPlayer) player.get(null);
    }
}
