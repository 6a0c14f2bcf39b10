package com.calrozo.myutillibrary.otherUtils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeIntents;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

public class YoutubeUtils {
    /**
     * The video id is appended as it is, giving the page of that video.
     */
    private static final String YOUTUBE_VIDEO_URL = "https://www.youtube.com/watch?v=";

    /**
     * Plays the video in the YouTube app, else in a browser; shows messageToInstall when neither
     * can be started.
     */
    public static void tryPlayYoutubeVideo(Activity activity, String videoId, String apiKey, String messageToInstall) {
        if (YouTubeIntents.canResolvePlayVideoIntent(activity)) {
            // From 0 ms, with autoplay and lightbox mode on.
            Intent intent = YouTubeStandalonePlayer.createVideoIntent(activity, apiKey, videoId, 0, true, true);
            try {
                activity.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                // The YouTube app can't be started: the browser is tried below.
            }
        }
        try {
            // Also reached when the YouTube app is missing or its player intent fails.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(YOUTUBE_VIDEO_URL + videoId)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, messageToInstall, Toast.LENGTH_LONG).show();
        }
    }
}
