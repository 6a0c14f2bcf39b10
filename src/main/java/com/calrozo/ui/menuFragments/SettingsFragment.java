package com.calrozo.ui.menuFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import com.calrozo.freshApps.FreshAppsFragment;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.ui.R;
import com.calrozo.ui.menuFragments.storeFragments.StoreFragment;
import com.calrozo.util.PreferenceUtil;

/**
 * The more tab: opens the store, remove ads, contact us and more apps, and holds the light show and
 * notifications switches.
 */
public class SettingsFragment extends TabBarNavigationFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings, null);

        // Tracked each time the view is created, including after returning from a page opened on
        // top.
        GoogleAnalyticsUtil.trackOpenPage(getActivity(), "Settings");

        root.findViewById(R.id.settings_premium).setOnClickListener(v -> openOnTop(new StoreFragment()));
        // Remove ads starts the purchase directly instead of opening a page.
        root.findViewById(R.id.settings_remove_ads).setOnClickListener(v -> getPurchasesRepository().purchaseNoAds(getActivity()));
        root.findViewById(R.id.settings_contact_us).setOnClickListener(v -> openOnTop(new ContactUsFragment()));
        root.findViewById(R.id.settings_more_apps).setOnClickListener(v -> openOnTop(new FreshAppsFragment()));

        // The pads screen reads the light show setting through LightShowManager.updateSettings, and
        // the notifications setting is read at the next start.
        CompoundButton lightShowSwitch = root.findViewById(R.id.settings_light_show_switch);
        // setChecked runs before the listener is attached, so the initial state is not written
        // back to preferences.
        lightShowSwitch.setChecked(PreferenceUtil.isLightShowEnabled(getContext()));
        // Each toggle is saved at once; nothing is stored when the screen closes.
        lightShowSwitch.setOnCheckedChangeListener((button, isChecked) -> PreferenceUtil.setLightShowEnabled(getContext(), isChecked));

        CompoundButton notificationsSwitch = root.findViewById(R.id.settings_notifications_switch);
        notificationsSwitch.setChecked(PreferenceUtil.isNotifyEnabled(getContext()));
        notificationsSwitch.setOnCheckedChangeListener((button, isChecked) -> PreferenceUtil.setNotifyEnabled(getContext(), isChecked));

        return root;
    }

    /**
     * Pushed on the back stack, which PadsActivity pops on a tab change.
     */
    private void openOnTop(Fragment fragment) {
        // Replacing the tab's container and adding to the back stack lets back return here.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_activity_fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }
}
