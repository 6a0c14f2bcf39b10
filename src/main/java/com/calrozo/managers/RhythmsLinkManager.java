/*
 * Decides when to offer the rhythms link, and shows it. The alert is ready only after the
 * onboarding flag is set and while its own shown flag is not; showing it sets that flag first, so
 * it appears at most once. The positive button opens the configured URL with ACTION_VIEW, and the
 * negative button just closes the dialog.
 */
package com.calrozo.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.calrozo.ui.R;

/**
 * The alert that offers to open the rhythms link, shown once, on a launch after the onboarding.
 */
public class RhythmsLinkManager {

    private static final String PREF_RHYTHMS_LINK_ALERT_SHOWN = "pref_rhythms_link_alert_shown";

    public static boolean isReadyToShowRhythmsLinkAlert(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Both flags live in the default preferences, so a launch where onboarding has not been
        // finished is always excluded.
        return preferences.getBoolean(context.getString(R.string.pref_is_onboarding_shown), false)
                && !preferences.getBoolean(PREF_RHYTHMS_LINK_ALERT_SHOWN, false);
    }

    public static void showRhythmsLinkAlertDialog(Activity activity) {
        // The flag is saved before the dialog is built, so an alert that is dismissed or
        // interrupted still counts as shown.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(PREF_RHYTHMS_LINK_ALERT_SHOWN, true)
                .apply();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rhythmsLink_title)
                .setMessage(R.string.rhythmsLink_text)
                .setPositiveButton(R.string.rhythmsLink_button_open, (dialog, which) ->
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(activity.getString(R.string.pref_rhythms_link_url)))))
                .setNegativeButton(R.string.rhythmsLink_button_later, null)
                .show();
    }
}
