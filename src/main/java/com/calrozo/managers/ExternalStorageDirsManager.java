package com.calrozo.managers;

import android.content.Context;

import java.io.File;

/**
 * Folders of the user's recordings and videos, under the app's external files dir.
 */
public class ExternalStorageDirsManager {
    private static final String RECORDS_DIR_NAME = "Records";
    private static final String VIDEOS_DIR_NAME = "Videos";

    /**
     * Null while external storage is unavailable; otherwise the folder is created if missing.
     */
    public static File getRecordsDir(Context context) {
        return context.getExternalFilesDir(RECORDS_DIR_NAME);
    }

    public static File getVideosDir(Context context) {
        return context.getExternalFilesDir(VIDEOS_DIR_NAME);
    }
}
