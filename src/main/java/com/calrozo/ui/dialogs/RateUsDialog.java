/*
 * Builds a title-less message dialog from the shared dialog_message layout and uses all three of
 * its buttons for rate it, remind me later and don't ask again. The title gets the app name filled
 * in. Callers attach the click behaviour through the three setters, and nothing in this class
 * dismisses the dialog on a click.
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
 * Asks the user to rate the app: rate it, remind me later, or don't ask again.
 */
public class RateUsDialog extends Dialog {

    private final Button mRateItButton;
    private final Button mRemindLaterButton;
    private final Button mDontAskButton;

    public RateUsDialog(Context context) {
        super(context);
        // Must come before setContentView: Android refuses window features requested after content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        ((TextView) findViewById(R.id.dialog_message_title)).setText(
                context.getString(R.string.rateUs_title, context.getString(R.string.pref_app_name)));
        ((TextView) findViewById(R.id.dialog_message_text)).setText(R.string.rateUs_text);
        // The three buttons are found by position in the shared layout, so 1, 2 and 3 map to rate,
        // remind and don't ask.
        mRateItButton = findViewById(R.id.dialog_message_button_1);
        mRemindLaterButton = findViewById(R.id.dialog_message_button_2);
        mDontAskButton = findViewById(R.id.dialog_message_button_3);
        mRateItButton.setText(R.string.rateUs_button_rateIt);
        mRemindLaterButton.setText(R.string.rateUs_button_remindLater);
        mDontAskButton.setText(R.string.rateUs_button_dontAsk);
        // Set visible explicitly because the same layout also serves two-button dialogs, such as
        // SpaceLeftDialog, that never touch the third button.
        mDontAskButton.setVisibility(View.VISIBLE);
    }

    /**
     * Each setter replaces whatever listener the button had before.
     */
    public void setOnRateItClickListener(View.OnClickListener listener) {
        mRateItButton.setOnClickListener(listener);
    }

    public void setOnRemindLaterClickListener(View.OnClickListener listener) {
        mRemindLaterButton.setOnClickListener(listener);
    }

    public void setOnDontAskClickListener(View.OnClickListener listener) {
        mDontAskButton.setOnClickListener(listener);
    }
}
