/*
 * Hosts the main screen, where a bottom navigation bar swaps one tab fragment at a time into a
 * shared container. Extra fragments such as the onboarding store are layered on top through the
 * back stack. mCurrentFragment tracks the visible tab and receives back presses and
 * storage-permission results. On a fresh launch it shows a link alert or the rate-us prompt, opens
 * the play tab, and adds the store when no subscription is active. A result from
 * PresetPreviewActivity brings the user back to the play tab, and the LightShowManager state is
 * carried through the saved-instance Bundle.
 */
package com.calrozo.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.calrozo.GenreApplication;
import com.calrozo.managers.FavouritePresetsManager;
import com.calrozo.managers.RhythmsLinkManager;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.ui.R;
import com.calrozo.ui.dialogs.RateUsDialog;
import com.calrozo.ui.lightShow.LightShowManager;
import com.calrozo.ui.menuFragments.PresetListFragment;
import com.calrozo.ui.menuFragments.RecordsFragment;
import com.calrozo.ui.menuFragments.SettingsFragment;
import com.calrozo.ui.menuFragments.TabBarNavigationFragment;
import com.calrozo.ui.menuFragments.padsFragment.PadsFragment;
import com.calrozo.ui.menuFragments.storeFragments.OnboardingStoreFragment;
import com.calrozo.util.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PadsActivity extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Action codes passed to checkExternalStoragePermissions and later forwarded to the current
     * fragment once permission is granted; 0 means no pending action.
     */
    public static final int EXTERNAL_STORAGE_ACCESS_ACTION_SHOW_RECORDS = 1;
    public static final int EXTERNAL_STORAGE_ACCESS_ACTION_START_RECORD = 2;
    TabBarNavigationFragment mCurrentFragment;
    BottomNavigationView mBottomNavigationView;
    OnboardingStoreFragment mOnboardingStoreFragment;
    /**
     * Cached after a successful check so later calls skip the system query; nothing in this class
     * sets it back to false.
     */
    private boolean mIsExternalStoragePermissionGranted = false;
    /**
     * Set when a preset result arrives while the activity is below STARTED, so the navigation is
     * replayed in onResume.
     */
    private boolean mScheduledNavigationToPlayFragment = false;
    private int mExternalStorageAccessPermissionAction;
    LightShowManager mLightShowManager = new LightShowManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The completion listener is empty, so nothing here waits for ad initialisation to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        AppLovinSdk.initializeSdk(this);

        setContentView(R.layout.ref_main_activity);

        FavouritePresetsManager.initFavouritePresetsList(this);

        mBottomNavigationView = findViewById(R.id.main_activity_bottom_navigation_view);
        // Returning true keeps the tapped item shown as selected; the actual switch happens in
        // handleOnNavigationItemSelected.
        mBottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            handleOnNavigationItemSelected(item.getItemId());
            return true;
        });
        // Only on a fresh start; after recreation the fragment manager restores the fragments
        // itself, and the alerts and store are not shown again.
        if (savedInstanceState == null) {
            initOnAppLaunch();
        }
    }

    private void initOnAppLaunch() {
        // In one launch only one of the link alert and the rate-us check runs.
        if(RhythmsLinkManager.isReadyToShowRhythmsLinkAlert(this)){
            RhythmsLinkManager.showRhythmsLinkAlertDialog(this);
        }else{
            showRateUs();
        }
        navigateToPlayFragment();
        GenreApplication app = (GenreApplication) getApplication();
        // The store overlay goes on top of the play tab only when the subscriptions repository
        // reports no active subscription.
        if (app.getSubscriptionsRepository().getActiveSubscription() == null) {
            showOnboardingStoreFragment();
        }
    }

    public LightShowManager getLightShowManager() {
        return mLightShowManager;
    }

    @Override
    public void onBackPressed() {
        // The current tab gets the first chance to consume the back press; only when it returns
        // false does the default handling pop the back stack or finish.
        if (mCurrentFragment != null && mCurrentFragment.onBackPressed()) {
            //do nothing
        } else {
            super.onBackPressed();
        }
    }

    public View getSaveRecordDialogView() {
        return findViewById(R.id.dialog_container_save_record);
    }

    public View getEnterTextDialogView() {
        return findViewById(R.id.dialog_container_enter_text_generic);
    }

    /**
     * Clears overlays, shows the play tab, then selects the play item so the bottom bar matches
     * the visible fragment.
     */
    public void navigateToPlayFragmentFromOtherFragment(){
        removeAllAddedOnTopFragments();
        navigateToPlayFragment();
        mBottomNavigationView.setSelectedItemId(R.id.bottom_navigation_action_play);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Light show settings are refreshed on every resume.
        mLightShowManager.updateSettings(this);
        // Replays navigation requested by onActivityResult while the activity was not started; the
        // flag is cleared first so it runs once.
        if(mScheduledNavigationToPlayFragment){
            mScheduledNavigationToPlayFragment = false;
            navigateToPlayFragmentFromOtherFragment();
        }
    }

    /**
     * The stored value is the base time after which the prompt may appear once pref_rateus_time
     * hours have passed. With 24 hours: 0 means first run, so it stores now and returns. A later
     * launch more than 24 h after that shows the dialog. "Remind later" stores now plus 24 h, so
     * the next prompt needs more than 48 h from that tap. Long.MAX_VALUE means never, because now
     * minus it is negative and never exceeds the threshold.
     */
    void showRateUs(){
        long nextRateUsTimestamp = PreferenceUtil.getLastRateUs(this);

        if (nextRateUsTimestamp == 0) {
            PreferenceUtil.setLastRateUs(this, System.currentTimeMillis());
            return;
        }

        // The prompt waits until onboarding has been shown; the first-run timestamp above is
        // recorded even before that.
        boolean onboardingShown = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_is_onboarding_shown), false);
        if(!onboardingShown){
            return;
        }

        // pref_rateus_time is in hours
        if (System.currentTimeMillis() - nextRateUsTimestamp > getResources().getInteger(R.integer.pref_rateus_time) * DateUtils.HOUR_IN_MILLIS) {
            final RateUsDialog dialog = new RateUsDialog(this);
            dialog.setOnRateItClickListener(v -> {
                // Opens this package's store listing through a market URI, then stores
                // Long.MAX_VALUE so the prompt never returns.
                Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(goToMarket);
                PreferenceUtil.setLastRateUs(this, Long.MAX_VALUE);
                dialog.dismiss();
            });
            dialog.setOnRemindLaterClickListener(v -> {
                PreferenceUtil.setLastRateUs(this, System.currentTimeMillis() + (getResources().getInteger(R.integer.pref_rateus_time) * DateUtils.HOUR_IN_MILLIS));
                dialog.dismiss();
            });
            dialog.setOnDontAskClickListener(v -> {
                PreferenceUtil.setLastRateUs(this, Long.MAX_VALUE);
                dialog.dismiss();
            });
            dialog.show();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the light show state written by onSaveInstanceState into the same Bundle.
        mLightShowManager.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mLightShowManager.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Remove-ads purchase result: on RESULT_OK the returned purchase JSON is read, and when
        // its productId equals the remove-ads item id, a preference keyed by that id is set to
        // true. A JSONException only prints a stack trace.
        if (requestCode == getResources().getInteger(R.integer.const_buy_remove_ads_request_code)) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String productId = jo.getString("productId");
                    boolean isPurchased = productId.equals(getString(R.string.pref_item_remove_ads));
                    if (isPurchased) {
                        PreferenceManager.getDefaultSharedPreferences(this)
                                .edit()
                                .putBoolean(getString(R.string.pref_item_remove_ads), true)
                                .apply();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // A preset loaded from PresetPreviewActivity. When the activity is at least STARTED, the
        // play tab is shown now; otherwise the flag defers it to onResume, since committing a
        // fragment transaction after state is saved throws IllegalStateException.
        if (requestCode == PresetPreviewActivity.LOAD_PRESET_TO_PADS_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)){
                    navigateToPlayFragmentFromOtherFragment();
                }else{
                    mScheduledNavigationToPlayFragment = true;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Acts only when the play tab is current and attached; otherwise the call does nothing.
     */
    protected void showWelcomeAnimationAfterOnboarding(){
        if(mCurrentFragment instanceof PadsFragment && mCurrentFragment.isAdded()){
            ((PadsFragment)mCurrentFragment).restartWelcomeAnimation();
        }
    }

    private void handleOnNavigationItemSelected(int itemId) {
        // Reselecting play while the pads fragment is shown returns early, so the pads screen is
        // not rebuilt. Any other item, or play from another tab, first clears the overlays.
        if(mCurrentFragment instanceof PadsFragment && mCurrentFragment.isAdded()){
            if(itemId == R.id.bottom_navigation_action_play){
                return;
            }
        }

        removeAllAddedOnTopFragments();

        // The ids are compared one by one; an id matching none of the four leaves the container
        // unchanged once the overlays are gone.
        if (itemId == R.id.bottom_navigation_action_play) {
            navigateToPlayFragment();
        }

        if (itemId == R.id.bottom_navigation_action_more) {
            navigateToSettingsFragment();
        }

        if (itemId == R.id.bottom_navigation_action_records) {
            navigateToRecordsFragment();
        }

        if (itemId == R.id.bottom_navigation_action_sounds) {
            navigateToPresetListFragment();
        }
    }

    private void removeAllAddedOnTopFragments(){
        // Pops synchronously until the stack is empty, so the replace that follows works on the
        // base container with overlays such as the onboarding store removed.
        while(getSupportFragmentManager().getBackStackEntryCount() > 0){
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    private void navigateToPlayFragment() {
        // Built for the preset id stored in preferences, which PresetPreviewActivity updates
        // before returning RESULT_OK.
        mCurrentFragment = PadsFragment.getInstance(PreferenceUtil.getCurrentPresetId(this));
        mLightShowManager.updateSettings(this);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_activity_fragment_container, mCurrentFragment)
                .commit();
    }

    private void navigateToPresetListFragment() {
        mCurrentFragment = new PresetListFragment();
        // Tagged with PRESET_LIST_FRAGMENT_TAG so the list can be found by tag; the other tabs are
        // added without one.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_activity_fragment_container, mCurrentFragment, PresetListFragment.PRESET_LIST_FRAGMENT_TAG)
                .commit();
    }

    private void navigateToSettingsFragment() {
        mCurrentFragment = new SettingsFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_activity_fragment_container, mCurrentFragment)
                .commit();
    }

    private void navigateToRecordsFragment() {
        mCurrentFragment = new RecordsFragment();
        // Like the play tab, the records tab refreshes the light show settings; the list and
        // settings tabs do not.
        mLightShowManager.updateSettings(this);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_activity_fragment_container, mCurrentFragment)
                .commit();
    }

    /**
     * Added rather than replaced, in its own container and on the back stack, so a back press or
     * removeAllAddedOnTopFragments removes it and leaves the tab beneath.
     */
    private void showOnboardingStoreFragment() {
        mOnboardingStoreFragment = new OnboardingStoreFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.onboarding_subscriptions_container, mOnboardingStoreFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Returns true when external storage may be written now, treating the permission as granted
     * below Android M. When it is not granted, shows a non-cancelable explanation dialog whose OK
     * button starts the system request, and returns false. The action is stored on every call,
     * even when true is returned at once. Once the result arrives, onRequestPermissionsResult
     * hands the action to the current fragment.
     */
    public boolean checkExternalStoragePermissions(int action) {

        mExternalStorageAccessPermissionAction = action;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mIsExternalStoragePermissionGranted = true;
        }

        if (mIsExternalStoragePermissionGranted) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            //show permission required dialog
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.permissionDialog_title_permissionRequired))
                    .setMessage(getString(R.string.permissionDialog_text_requiredExternalStoragePermission))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {

                        ActivityCompat.requestPermissions(PadsActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE);

                    })
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
            return false;
        } else {
            mIsExternalStoragePermissionGranted = true;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Every grant result is logged; an empty array means the request was cancelled.
        if (grantResults.length == 0) {
            //The user has cancelled request;
            MiscUtils.log("Permission request was cancelled", true);
        } else {
            for (int i = 0; i < grantResults.length; i++) {
                MiscUtils.log("Permission " + permissions[i] + " grant result is: " + grantResults[i], true);
            }
        }
        switch (requestCode) {
            // Only the first result is checked because a single permission is requested. A denial
            // does nothing more, so the next check shows the dialog again.
            case MY_PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mIsExternalStoragePermissionGranted = true;
                    onExternalStoragePermissionsGranted();
                }
            }
        }
    }

    private void onExternalStoragePermissionsGranted() {
        // The pending action goes to whichever tab is current when the grant arrives, then resets
        // to 0; with no current fragment it stays stored.
        if (mCurrentFragment != null) {
            mCurrentFragment.onExternalStoragePermissionsGranted(mExternalStorageAccessPermissionAction);
            mExternalStorageAccessPermissionAction = 0;
        }
    }

}
