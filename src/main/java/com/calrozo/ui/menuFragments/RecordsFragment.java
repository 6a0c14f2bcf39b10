/*
 * Lists the WAV recordings in the records folder, newest first, with each row's name, date and
 * m:ss length read from the WAV header. Loading waits on storage permission: onCreateView asks
 * PadsActivity, and the list is loaded on onResume when granted or when the activity reports the
 * grant. A row's more button passes the row index through ParameterClickListener to open a
 * SaveShareRecordDialog on the activity's overlay views. That dialog's change callback reloads the
 * list, and adapter playback is stopped before the list is replaced, on pause and before the
 * dialog opens.
 */
package com.calrozo.ui.menuFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.activity.PadsActivity;
import com.calrozo.adapter.RecordsAdapter;
import com.calrozo.data.dto.RecordItem;
import com.calrozo.managers.ExternalStorageDirsManager;
import com.calrozo.myutillibrary.System.MyLog;
import com.calrozo.ui.ParameterClickListener;
import com.calrozo.ui.R;
import com.calrozo.ui.dialogs.SaveShareRecordDialog;
import com.calrozo.wavfiletools.WavFile;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The records tab: the WAV files of the records folder, newest first, once storage access is
 * granted. A row's more button opens the save / share / delete overlay for that record.
 */
public class RecordsFragment extends TabBarNavigationFragment {

    RecyclerView mRecyclerView;
    View mEmptyState;
    RecordsAdapter mRecordsAdapter;
    SaveShareRecordDialog mSaveShareRecordDialog;
    /**
     * False until the permission check or the grant callback reports access.
     */
    boolean mIsStorageAccessGranted = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_records, null);

        mRecyclerView = root.findViewById(R.id.records_list_recycler_view);
        mEmptyState = root.findViewById(R.id.records_list_empty_state);

        // Starts empty and is filled by updateRecordsList.
        mRecordsAdapter = new RecordsAdapter(new ArrayList<>());
        mRecordsAdapter.setOnShowMoreClickListener(new ParameterClickListener() {
            @Override
            public void onClick(View view) {
                // getParam holds the row position as an Integer, set before onClick as
                // ParameterClickListener requires, and indexes the adapter's current data set.
                showRecordDialog(mRecordsAdapter.getDataSet().get((Integer) getParam()));
            }
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mRecordsAdapter);

        // Asked once per view; when the user grants it, PadsActivity calls
        // onExternalStoragePermissionsGranted.
        mIsStorageAccessGranted = ((PadsActivity) getActivity())
                .checkExternalStoragePermissions(PadsActivity.EXTERNAL_STORAGE_ACCESS_ACTION_SHOW_RECORDS);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without permission the list stays empty until onExternalStoragePermissionsGranted
        // arrives.
        if (mIsStorageAccessGranted) {
            updateRecordsList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mRecordsAdapter.stopPlayback();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both are checked for null because the dialog exists only after a row's more button was
        // used.
        if (mRecordsAdapter != null) {
            mRecordsAdapter.onDestroy();
        }
        if (mSaveShareRecordDialog != null) {
            mSaveShareRecordDialog.onDestroy();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only when a dialog exists and one of its overlays was visible.
        return mSaveShareRecordDialog != null && mSaveShareRecordDialog.onBackPressed();
    }

    @Override
    public void onExternalStoragePermissionsGranted(int action) {
        // Grants for other actions belong to other screens and are ignored.
        if (action == PadsActivity.EXTERNAL_STORAGE_ACCESS_ACTION_SHOW_RECORDS) {
            mIsStorageAccessGranted = true;
            updateRecordsList();
        }
    }

    private void updateRecordsList() {
        String wavExtension = getString(R.string.const_wav_extension);
        // Names are lower-cased with Locale.US, so the match does not depend on the device
        // language.
        File[] files = ExternalStorageDirsManager.getRecordsDir(getContext()).listFiles(
                file -> file.isFile() && file.getName().toLowerCase(Locale.US).endsWith(wavExtension));
        List<RecordItem> records = new ArrayList<>();
        // listFiles returns null when the dir cannot be read, which leaves the list empty and
        // shows the empty state.
        if (files != null) {
            // Newest first.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File file : files) {
                records.add(createRecordItem(file, wavExtension));
            }
        }
        // Playback stops before the data changes, so a playing row does not outlive its item.
        mRecordsAdapter.stopPlayback();
        mRecordsAdapter.setDataSet(records);
        mEmptyState.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private RecordItem createRecordItem(File file, String wavExtension) {
        RecordItem record = new RecordItem();
        String name = file.getName();
        // The filter guaranteed the suffix length, so "Beat.wav" with ".wav" gives "Beat".
        record.fileName = name.substring(0, name.length() - wavExtension.length());
        record.filePath = file.getAbsolutePath();
        record.fileModificationDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(file.lastModified()));

        // Duration from the WAV header: frames / sample rate, shown as m:ss.
        long seconds = 0;
        // On any header error seconds stays 0 and the row shows "0:00".
        try {
            WavFile wavFile = WavFile.openWavFile(file, true, true);
            // Integer division truncates: 441000 frames at 44100 Hz give 10 s, and 90 s format as
            // "1:30".
            seconds = wavFile.getNumFrames() / wavFile.getSampleRate();
            wavFile.close();
        } catch (Exception e) {
            MyLog.e("Cannot read the header of record " + name + ": " + e);
        }
        record.fileLength = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        return record;
    }

    private void showRecordDialog(RecordItem record) {
        // Stops playback so the file is not being played while it is renamed or deleted.
        mRecordsAdapter.stopPlayback();
        PadsActivity activity = (PadsActivity) getActivity();
        // Made anew each time, since the pads screen's overlay shares the same views.
        mSaveShareRecordDialog = new SaveShareRecordDialog(activity.getSaveRecordDialogView(),
                activity.getEnterTextDialogView(), activity);
        // The share text names the app and carries a fixed link.
        String textToSend = getString(R.string.share_text_createdWith,
                getString(R.string.pref_app_name),
                "http://www.drumpads.example/?utm_source=video_sharing&utm_medium=android&utm_term=video&utm_campaign=video_sharing");
        // The record's preset is not known here, so no preset name, thumbnail or image is given.
        mSaveShareRecordDialog.setFileParams(new File(record.filePath),
                ExternalStorageDirsManager.getRecordsDir(getContext()).getAbsolutePath(),
                ExternalStorageDirsManager.getVideosDir(getContext()).getAbsolutePath(),
                record.fileName, null, null, textToSend, getString(R.string.pref_app_name), null, true);
        // The list follows a rename or a delete.
        mSaveShareRecordDialog.setOnRecordChangedListener(() -> {
            // The callback can arrive after the fragment was detached, when getString and
            // getContext would fail.
            if (isAdded()) {
                updateRecordsList();
            }
        });
        mSaveShareRecordDialog.show();
    }
}
