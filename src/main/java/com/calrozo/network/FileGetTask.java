package com.calrozo.network;

import android.content.Context;
import android.os.AsyncTask;

import com.calrozo.myutillibrary.System.MyLog;

import java.io.File;
import java.io.IOException;

/**
 * Fetches one file of the content server into the files dir. The result tells whether the
 * local file changed; a failed fetch leaves it as it was and answers false.
 */
public abstract class FileGetTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Resolved in the constructor, on the caller's thread, so the background work needs no
     * Context.
     */
    private final String mUrl;
    private final File mFile;

    protected FileGetTask(Context context, int urlResId, int fileNameResId) {
        mUrl = context.getString(urlResId);
        mFile = new File(context.getFilesDir(), context.getString(fileNameResId));
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            return HttpFetcher.updateFile(mUrl, mFile);
        } catch (IOException e) {
            MyLog.e("Error fetching " + mUrl + ": " + e);
            // Only logged: a caller sees the same false as for an unchanged file.
            return false;
        }
    }
}
