/*
 * Builds the contact screen, where the user writes a message and toggles a keep-informed tick,
 * then sends an email through the system share chooser. The tick state lives in a field that is
 * flipped by the tick button and read when the preview button is pressed. That press builds an
 * ACTION_SEND intent with a recipient and body that both depend on the tick. The body is the
 * user's text followed by app version, device and OS details and the audio sample rate.
 */
package com.calrozo.ui.menuFragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.ui.R;
import com.calrozo.util.AudioUtils;

public class ContactUsFragment extends Fragment {

    /**
     * Ticked by default. It is held on the fragment rather than in the view, so onCreateView can
     * restore the tick image when the view is made again, and contactUsTask reads it to pick both
     * the recipient and the keep-informed line.
     */
    private boolean mIsSubscribeChecked = true;

    /**
     * Set in onCreateView and read by contactUsTask, which is reached only from the preview
     * button, so the view already exists when it is used.
     */
    private EditText mEditText;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_contact_us, null);

        GoogleAnalyticsUtil.trackOpenPage(getActivity(), "Contact Us");

        // Restores the tick image from the field, so a view made again shows the last choice
        // instead of the layout default.
        root.findViewById(R.id.contact_us_check_button_image).setVisibility(mIsSubscribeChecked ? View.VISIBLE : View.INVISIBLE);
        final LinearLayout checkButton = root.findViewById(R.id.contact_us_check_button);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView checkButtonImage = root.findViewById(R.id.contact_us_check_button_image);
                // The image's visibility is the toggle's state; the field is kept in step so
                // contactUsTask sees the same value.
                if (checkButtonImage.getVisibility() == View.VISIBLE) {
                    checkButtonImage.setVisibility(View.INVISIBLE);
                    mIsSubscribeChecked = false;
                } else {
                    checkButtonImage.setVisibility(View.VISIBLE);
                    mIsSubscribeChecked = true;
                }
            }
        });

        final TextView previewButton = root.findViewById(R.id.contact_us_preview_button);
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactUsTask();
            }
        });

        mEditText = root.findViewById(R.id.contact_us_edit_text);

        return root;
    }

    private void contactUsTask() {

        Intent send = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle email.
        send.setType("message/rfc822");

        String defaultEmail = getResources().getString(R.string.pref_contact_email);
        String subscribeEmail = getResources().getString(R.string.pref_contact_email_subscribe);
        String emailRecipient;

         // Example: with the default tick, the subscribe address is used and keepInformedState
         // keeps the Yes string; after unticking, the default address and the No string are used.
         if (mIsSubscribeChecked) {
             emailRecipient = subscribeEmail;
         } else {
             emailRecipient = defaultEmail;
         }
         send.putExtra(Intent.EXTRA_EMAIL, new String[]{emailRecipient});
         String subject = getResources().getString(R.string.pref_contact_theme);

        String messageFromEditText = mEditText.getText().toString();

        String keepInformedState = getResources().getString(R.string.contactUs_button_keepInformedStateYes);

        if (!mIsSubscribeChecked) {
            keepInformedState = getResources().getString(R.string.contactUs_button_keepInformedStateNo);
        }

        // The user's text comes first, then a blank line and one line each for app version, device
        // (DEVICE, MODEL, PRODUCT), OS release with its SDK level, the keep-informed state and the
        // sample-rate line.
        String message = messageFromEditText +
                "\n\n" +
                getResources().getString(R.string.contactUs_text_appVersion) + getVersionName() + " " +
                getResources().getString(R.string.contactUs_text_androidVersion) +
                "\n" +
                getResources().getString(R.string.contactUs_text_device) + " " + Build.DEVICE + " " + Build.MODEL + " " + Build.PRODUCT +
                "\n" +
                getString(R.string.contactUs_text_osVersion) + " " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")" +
                "\n" +
                keepInformedState +
                "\n" +
                getResources().getString(R.string.contactUs_text_feedbackMessageBody) + " " +
                AudioUtils.AUDIO_SAMPLE_RATE;

        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_TEXT, message);

        try {
            // If no app can take the intent, the caught ActivityNotFoundException turns into a
            // long toast instead of a crash.
            getActivity().startActivity(Intent.createChooser(send, getString(R.string.contactUs_systemIntentChooserTitle_preview)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), getString(R.string.contactUs_toast_noClients), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads versionName from this app's own package info. If the lookup fails it logs the error
     * and returns "error", which then appears in the message body in place of a version.
     */
    private String getVersionName() {
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("DP24", "Exception: " + e.getMessage());
            e.printStackTrace();
        }

        return "error";
    }

}
