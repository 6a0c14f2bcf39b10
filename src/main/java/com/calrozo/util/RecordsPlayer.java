/*
 * Plays one recording at a time through shared static state and shows its progress on a row's
 * ProgressBar. start toggles: the same file path again stops playback, and any other record stops
 * the current one and starts the new one, tinting its row. Each start launches a thread that posts
 * the player position to the bar every 100 ms, until playback ends or the player is replaced. stop
 * releases the player and resets the row's progress and background.
 */
package com.calrozo.util;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ProgressBar;

import com.calrozo.data.dto.RecordItem;
import com.calrozo.ui.R;

import java.io.IOException;

public class RecordsPlayer implements Runnable{

    private static RecordItem lastRecord = null;
    private static MediaPlayer mPlayer;
    private static ProgressBar currentProgress;
    private static View background;
    private boolean isPlaying = false;
    /**
     * Captured when the instance is built, so run can tell its own player apart from one a later
     * start created.
     */
    private final MediaPlayer player = mPlayer;

    /**
     * Needs mPlayer already set; only start creates one after assigning it. This instance watches
     * that player.
     */
    private RecordsPlayer() {
        isPlaying = true;
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Ends the polling loop; 200 ms later, lastRecord and the bar are cleared.
                isPlaying = false;
                currentProgress.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lastRecord = null;
                        currentProgress.setProgress(0);
                    }
                }, 200);
            }
        });
    }

    /**
     * Compares by reference, whereas start matches on file path.
     */
    public static boolean isCurrentlyPlaying(RecordItem record) {
        return lastRecord == record;
    }

    public static void stop() {
        if(mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }

        if(currentProgress != null)
            currentProgress.setProgress(0);

        if(background != null)
            background.setBackgroundResource(R.drawable.bg_list_selector);

        lastRecord = null;
    }

    public static void start(RecordItem record, ProgressBar progress, View backgroundView) {

        // Tapping the playing record again only stops it.
        if(lastRecord != null && lastRecord.filePath.equals(record.filePath)) {
            stop();
            return;
        }

        // Stops before the view fields are overwritten, so the previous row is reset, not the new
        // one.
        stop();

        lastRecord = record;
        mPlayer = new MediaPlayer();
        currentProgress = progress;
        background = backgroundView;

        try {
            mPlayer.setDataSource(record.filePath);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            // A record that cannot be played leaves its row as it was.
            mPlayer.release();
            mPlayer = null;
            lastRecord = null;
            return;
        }

        background.setBackgroundResource(R.drawable.shape_light);
        // Max is the duration in ms, the same unit as getCurrentPosition.
        currentProgress.setMax(mPlayer.getDuration());

        new Thread(new RecordsPlayer()).start();
    }

    @Override
    public void run() {
        // Ends when playback completes or stop clears or replaces this thread's player.
        while (isPlaying && mPlayer == player) {
            currentProgress.post(new Runnable() {
                @Override
                public void run() {
                    // mPlayer may be null or released by the time this posted task runs; the
                    // exception is ignored.
                    try { currentProgress.setProgress(mPlayer.getCurrentPosition()); }
                    catch (Exception e) { }
                }
            });

            try { Thread.sleep(100); }
            catch (InterruptedException e) { }
        }
    }
}
