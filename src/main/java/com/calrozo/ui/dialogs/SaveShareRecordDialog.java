/*
 * Drives a save / share / delete overlay that lives in the activity's own layout, with a nested
 * text-entry overlay for renaming. setFileParams must run before show, because show and the button
 * handlers read the file, records dir and name it stores. Save and share first rename the file to
 * <name>.wav in the records dir. Only when that succeeds does share send it and close hide both
 * overlays and run the change listener. Delete closes the same way, and back only hides overlays
 * without running the listener.
 */
package com.calrozo.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.calrozo.ui.R;

import java.io.File;

/**
 * Save / share / delete of a recording, shown as an overlay of the activity's layout. The name
 * is changed through the generic enter-text overlay.
 */
public class SaveShareRecordDialog {

    private final View mSaveRecordContainer;
    private final View mEnterTextContainer;
    private final Activity mActivity;
    private final TextView mNameView;
    private final EditText mEnterTextEdit;

    /**
     * The record's current location, moved to the renamed path after a successful save so a later
     * share sends the right file.
     */
    private File mRecordFile;
    private String mRecordsDirPath;
    /**
     * Starts as the default name and changes only when OK is pressed with non-blank text.
     */
    private String mName;
    private String mShareText;
    private Runnable mOnRecordChangedListener;

    public SaveShareRecordDialog(View saveRecordContainer, View enterTextContainer, Activity activity) {
        mSaveRecordContainer = saveRecordContainer;
        mEnterTextContainer = enterTextContainer;
        mActivity = activity;
        mNameView = saveRecordContainer.findViewById(R.id.save_record_name);
        mEnterTextEdit = enterTextContainer.findViewById(R.id.enter_text_edit);

        mNameView.setOnClickListener(v -> {
            // Prefills the editor with the current name so the user edits it rather than retyping
            // it.
            mEnterTextEdit.setText(mName);
            mEnterTextContainer.setVisibility(View.VISIBLE);
        });
        saveRecordContainer.findViewById(R.id.save_record_save).setOnClickListener(v -> {
            // A failed rename leaves the overlay open so another name can be chosen.
            if (saveUnderName()) {
                close();
            }
        });
        saveRecordContainer.findViewById(R.id.save_record_share).setOnClickListener(v -> {
            // Sharing happens only after the rename, so the shared URI points at the file under
            // its final name.
            if (saveUnderName()) {
                share();
                close();
            }
        });
        saveRecordContainer.findViewById(R.id.save_record_delete).setOnClickListener(v -> {
            mRecordFile.delete();
            close();
        });
        enterTextContainer.findViewById(R.id.enter_text_ok).setOnClickListener(v -> {
            // Blank input such as "   " trims to empty and keeps the previous name, but the text
            // overlay still closes.
            String name = mEnterTextEdit.getText().toString().trim();
            if (!name.isEmpty()) {
                mName = name;
                mNameView.setText(mName);
            }
            mEnterTextContainer.setVisibility(View.GONE);
        });
        enterTextContainer.findViewById(R.id.enter_text_cancel).setOnClickListener(v ->
                mEnterTextContainer.setVisibility(View.GONE));
    }

    /**
     * Sharing as video is not done here, so the videos dir, preset name, thumbnail and preset image
     * are not used. isExistingRecord is true for a record already saved in the records dir (false
     * from the pads screen); both kinds are saved by renaming and deleted the same way.
     */
    public void setFileParams(File recordFile, String recordsDirPath, String videosDirPath, String defaultName,
                              String presetName, Bitmap thumbnail, String shareText, String appName,
                              String presetImageUrl, boolean isExistingRecord) {
        mRecordFile = recordFile;
        mRecordsDirPath = recordsDirPath;
        mName = defaultName;
        mShareText = shareText;
    }

    /**
     * Called after the record was saved, shared or deleted.
     */
    public void setOnRecordChangedListener(Runnable listener) {
        mOnRecordChangedListener = listener;
    }

    public void show() {
        mNameView.setText(mName);
        // Hides any text overlay left open from an earlier session.
        mEnterTextContainer.setVisibility(View.GONE);
        mSaveRecordContainer.setVisibility(View.VISIBLE);
    }

    public boolean isShown() {
        return mSaveRecordContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns true when the press was consumed; with the text overlay open it takes two presses to
     * leave both overlays.
     */
    public boolean onBackPressed() {
        if (mEnterTextContainer.getVisibility() == View.VISIBLE) {
            mEnterTextContainer.setVisibility(View.GONE);
            return true;
        }
        if (isShown()) {
            // Hiding here skips the change listener, since this path renames and deletes nothing.
            mSaveRecordContainer.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    public void onDestroy() {
        mEnterTextContainer.setVisibility(View.GONE);
        mSaveRecordContainer.setVisibility(View.GONE);
    }

    /**
     * Renames the record to <name>.wav in the records dir; false when another record has that name.
     */
    private boolean saveUnderName() {
        // For example, name "Beat 1" and dir /r give /r/Beat 1.wav.
        File target = new File(mRecordsDirPath, mName + ".wav");
        // An unchanged name resolves to the file's own path, so this counts as success without
        // renaming.
        if (target.equals(mRecordFile)) {
            return true;
        }
        // renameTo is only attempted when no file has that name; both an existing file and a
        // failed rename show the name-exists toast.
        if (target.exists() || !mRecordFile.renameTo(target)) {
            Toast.makeText(mActivity, R.string.saveRecord_toast_nameExists, Toast.LENGTH_LONG).show();
            return false;
        }
        mRecordFile = target;
        return true;
    }

    private void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/wav");
        // The authority must match the FileProvider declared for this package and the file must
        // lie under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", mRecordFile));
        // Lets the receiving app read the content URI without storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_TEXT, mShareText);
        mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.saveRecord_chooser_title)));
    }

    private void close() {
        mEnterTextContainer.setVisibility(View.GONE);
        mSaveRecordContainer.setVisibility(View.GONE);
        // The listener is optional.
        if (mOnRecordChangedListener != null) {
            mOnRecordChangedListener.run();
        }
    }
}
