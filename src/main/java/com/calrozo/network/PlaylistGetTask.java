package com.calrozo.network;

import android.content.Context;

import com.calrozo.ui.R;

/**
 * Fetches the video playlist into the files dir; true when it changed.
 */
public class PlaylistGetTask extends FileGetTask {

    public PlaylistGetTask(Context context) {
        // Both names are string resources, read when the task is built.
        super(context, R.string.pref_playlist_url, R.string.pref_videofeed_file_name);
    }
}
