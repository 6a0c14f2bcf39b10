/*
 * Reads a JSON array of video objects from a file in the app's files dir and keeps the parsed list
 * in a static field. Later calls return that same list unless forceParse is set. getVideos returns
 * whatever the last successful parse left, which is null before any.
 */
package com.calrozo.data;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static cache for the parsed video feed (a JSON array of video objects in the files dir); it
 * stays until a forced reparse.
 */
public class VideoProvider {
    private static List<JSONObject> videosList;

    public static List<JSONObject> getVideos() {
        return videosList;
    }

    public static List<JSONObject> parseVideosFile(final Context context, final String fileName, final boolean forceParse) throws IOException, JSONException {
        // A cached list is returned as is; with forceParse the file is read again and the cache
        // replaced.
        if (videosList != null && !forceParse) {
            return videosList;
        }

        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(context.getFilesDir(), fileName)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
        }

        // A read or parse failure throws before videosList is assigned, so the previous cache
        // stays in place.
        JSONArray videos = new JSONArray(builder.toString());
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < videos.length(); i++) {
            result.add(videos.getJSONObject(i));
        }
        videosList = result;
        return videosList;
    }
}
