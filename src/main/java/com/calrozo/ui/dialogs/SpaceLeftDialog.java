/*
 * Builds a title-less two-button message dialog on the shared dialog_message layout that warns how
 * many minutes of recording space remain. Callers wire the record and don't-warn actions through
 * the two setters.
 */
package com.calrozo.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calrozo.ui.R;

/**
 * Warns that little storage is left for recording: record anyway, or don't warn again.
 */
public class SpaceLeftDialog extends Dialog {

    private final Button mSaveButton;
    private final Button mCancelButton;

    /**
     * minutesAvailable is passed as a long format argument, so the text's placeholder must accept
     * an integer.
     */
    public SpaceLeftDialog(Context context, long minutesAvailable) {
        super(context);
        // Must precede setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        ((TextView) findViewById(R.id.dialog_message_title)).setText(R.string.spaceLeft_title);
        ((TextView) findViewById(R.id.dialog_message_text)).setText(
                context.getString(R.string.spaceLeft_text, minutesAvailable));
        // Only the first two buttons are used; the layout's third is left as it is.
        mSaveButton = findViewById(R.id.dialog_message_button_1);
        mCancelButton = findViewById(R.id.dialog_message_button_2);
        mSaveButton.setText(R.string.spaceLeft_button_record);
        mCancelButton.setText(R.string.spaceLeft_button_dontWarn);
    }

    public void setOnSaveClickListener(View.OnClickListener listener) {
        mSaveButton.setOnClickListener(listener);
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        mCancelButton.setOnClickListener(listener);
    }
}
