// Stand-in for the YouTube Android Player API's YouTubeStandalonePlayer: an Intent that opens a video in the YouTube app.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeStandalonePlayer {

    private YouTubeStandalonePlayer() {
    }

    /**
     * The YouTube app plays the video with its own player settings; the developer key, start time,
     * autoplay and lightbox choices are not passed on.
     */
    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId,
                                           int timeMillis, boolean autoplay, boolean lightboxMode) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
        intent.setPackage(YouTubeIntents.YOUTUBE_PACKAGE);
        return intent;
    }
}
