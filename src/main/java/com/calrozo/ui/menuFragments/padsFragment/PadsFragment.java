/*
 * Runs the pads screen for one preset at a time: twelve pad views, each bound to a PadController
 * that plays one of the preset's samples through NativeSoundPlayer, with a light-show animation
 * drawn over the pads. loadPreset is the central step, and the preset id comes from the fragment
 * arguments or from preferences after restoration. If the preset is downloaded and the user has
 * access, it binds the sounds and later restarts the player on a delay, which in turn unlocks the
 * welcome animation. If not, it shows a nested preview fragment that calls loadPreset again once
 * the download finishes. The same screen toggles recording, moves the pitch seek bar, locks pitch
 * with the hold toggle, opens the effects panel and hides the ad banner once ads are removed or a
 * subscription is active.
 */
package com.calrozo.ui.menuFragments.padsFragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.calrozo.activity.PadsActivity;
import com.calrozo.controller.PadController;
import com.calrozo.data.DataProvider;
import com.calrozo.data.dto.Pad;
import com.calrozo.data.dto.Preset;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.managers.ExternalStorageDirsManager;
import com.calrozo.myutillibrary.System.MyLog;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.network.presetsDownloadManager.PresetFilesUtils;
import com.calrozo.sound.NativeSoundPlayer;
import com.calrozo.subscriptions.purchases.PurchasesRepository;
import com.calrozo.ui.R;
import com.calrozo.ui.dialogs.SaveShareRecordDialog;
import com.calrozo.ui.dialogs.SpaceLeftDialog;
import com.calrozo.ui.lightShow.LightShowAnimator;
import com.calrozo.ui.lightShow.LightShowManager;
import com.calrozo.ui.lightShow.LightShowPadBackground;
import com.calrozo.ui.menuFragments.PresetPreviewFragment;
import com.calrozo.ui.menuFragments.TabBarNavigationFragment;
import com.calrozo.util.AdBannerUtil;
import com.calrozo.util.AudioUtils;
import com.calrozo.util.MiddleSeekBar;
import com.calrozo.util.PreferenceUtil;
import com.calrozo.util.Util;

import java.io.File;
import java.util.List;

public class PadsFragment extends TabBarNavigationFragment
{

    private static final String ARG_PRESET_ID = "presetId";
    public static String GOOGLE_MEDIATION_SPONSORED_UNIT_ID;


    /**
     * Pad container ids in pad order. The array position is the pad index passed to PadController,
     * to the light-show animator and to the mPads lookup, so completeAttach needs at least this
     * many pads in the preset.
     */
    private int[] BUTTONS = {R.id.llButton0, R.id.llButton1, R.id.llButton2, R.id.llButton3,
            R.id.llButton4, R.id.llButton5, R.id.llButton6, R.id.llButton7, R.id.llButton8,
            R.id.llButton9, R.id.llButton10, R.id.llButton11};

    //UI
    View mPrevPreset;
    View mNextPreset;
    TextView mPresetName;

    LinearLayout mButtonRecord;
    ImageView mButtonRecordImage;
    TextView mButtonRecordText;

    ImageView mButtonRhythmsImage;
    TextView mButtonRhythmsText;

    ImageView mToggleLockLocked;
    ImageView mToggleLockOpen;

    LinearLayout mEffectsButton;
    TextView mEffectsButtonText;
    View mEffectsPanel;

    View mTopMenu;
    View mPresetSelector;

    ImageView mEffectsCloseButton;

    View mNestedFragmentContainer;

    private SaveShareRecordDialog mSaveShareRecordDialog;

    File mRecordFile;

    PresetPreviewFragment mPresetPreviewFragment;

    /**
     * Set only when the delayed player start has run. Until then startWelcomeAnimation does
     * nothing, so the animation cannot play over a player that is not running yet.
     */
    protected boolean mWelcomeAnimationReadyToPlay = false;


    private View mRootView;
    private LightShowManager mLightShowManager;
    private LightShowAnimator mLightShowAnimator;
    private List<Pad> mPads;
    private Preset mCurrentPreset;
    /**
     * Runs the delayed player start. onDestroy clears its pending callbacks so the start cannot
     * run after the fragment is gone.
     */
    private Handler mHandler = new Handler();

    boolean mIsRecording = false;
    /**
     * True only while the current preset's sounds are bound. Pitch changes and starting a
     * recording are ignored while it is false.
     */
    boolean mIsCurrentPresetDownloaded = false;
    boolean mIsHoldChecked = false;
    AdBannerUtil mAdBannerUtil;

    /**
     * Registered in onResume and removed in onPause, so purchase changes are handled only while
     * the screen is resumed. Only change type 0 re-checks ad removal.
     */
    private PurchasesRepository.OnStateChangedListener mOnStateChangedListener = type -> {
        if (type == 0) {
            checkIsNoAdsOwned();
        }
    };


    /**
     * The preset id stored here is read in onCreateView only when no preset was restored. After a
     * restore, the current preset id saved in preferences wins.
     */
    public static PadsFragment getInstance(int presetId) {

        PadsFragment fragment = new PadsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PRESET_ID, presetId);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns when the view has not been created, because completeAttach looks up pad views in
     * mRootView. The player is stopped before the pads are rebound and is started again by
     * startPlayerDelayed at the end of completeAttach.
     */
    private void attachSoundsToButtons(List<Pad> pads) {
        if (mRootView == null) {
            return;
        }
        mPads = pads;

        NativeSoundPlayer.stopPlayer();

        PreferenceUtil.setPresetUsed(getActivity(), mCurrentPreset.id);

        completeAttach();
    }

    private void completeAttach() {

        // Per-preset directory under the app files directory, named by the preset id. It is passed
        // to every PadController as the place for that preset's sound files.
        File targetDirectory = new File(getActivity().getFilesDir(), String.valueOf(mCurrentPreset.id));
        if (!targetDirectory.exists()) {
            targetDirectory.mkdirs();
            targetDirectory.mkdir();
        }


        // Clearing the static controller groups and pads first means the controllers registered
        // below belong only to the new preset.
        PadController.clearGroups();
        PadController.clearPads();
        ViewGroup onePadGroup;
        LightShowPadBackground[] pads = new LightShowPadBackground[BUTTONS.length];
        for (int j = 0; j < BUTTONS.length; j++) {

            PreferenceUtil.setPresetUsed(getActivity(), mCurrentPreset.id);

            onePadGroup = mRootView.findViewById(BUTTONS[j]);

            String padName = mPads.get(j).getFilename(getActivity());

            // Strip the first two underscore-separated prefixes from the file name
            padName = padName.substring(padName.indexOf('_') + 1, padName.length());

            // After both strips, for example, "a_b_Kick_Hard.wav" becomes "Kick_Hard.wav" and is
            // shown as "Kick Hard". A name with no underscore is left as it is, because indexOf
            // returns -1 and the substring then starts at 0.
            padName = padName.substring(padName.indexOf('_') + 1, padName.length());

            ((TextView) onePadGroup.findViewById(R.id.tvPad)).setText(padName.replace(".wav", "").replace("_", " "));

            onePadGroup.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            // The controller is kept in the view tag, so switching presets reuses it through
            // setSound instead of creating a new one. The touch listener in onCreateView reads
            // this same tag.
            PadController pc = (PadController) onePadGroup.getTag();
            if (pc == null) {
                pc = new PadController(getActivity(), targetDirectory.getAbsolutePath(), mPads.get(j), j);
            } else {
                pc.setSound(getActivity(), targetDirectory.getAbsolutePath(), mPads.get(j), j);
            }
            onePadGroup.setTag(pc);

            pads[j] = onePadGroup.findViewById(R.id.button);
        }

        // The previous animator is recycled before it is replaced. Each pad background is then
        // re-initialised against the new animator, so no pad keeps a reference to the old one.
        if (mLightShowAnimator != null) {
            mLightShowAnimator.recycle();
        }
        // The callback invalidates every pad view, so each run of it redraws all twelve
        // backgrounds with the animator's current state.
        mLightShowAnimator = new LightShowAnimator(getActivity(), new Runnable() {
            @Override
            public void run() {
                for (int j = 0; j < pads.length; j++) {
                    pads[j].invalidate();
                }
            }
        }, BUTTONS.length);

        for (int j = 0; j < pads.length; j++) {
            pads[j].initForAnimation(mLightShowAnimator, R.drawable.pad_solid, R.drawable.pad_solid_bw, j);
        }
        startPlayerDelayed();
    }

    private void startPlayerDelayed() {
        // If the welcome light show has not been shown yet, the start waits 1000 ms; otherwise it
        // runs on the next pass of the handler's looper.
        int delay = mLightShowManager.isLightShowWelcomeShown() ? 0 : 1000;
        mHandler.postDelayed(() -> {
            NativeSoundPlayer.startPlayer();
            NativeSoundPlayer.setPitch(0);
            // The sidechain level, attack and release come from the current preset and are applied
            // after the player starts. Pitch is reset to 0 at the same time.
            NativeSoundPlayer.setSideChainConfig(
                    mCurrentPreset.sidechainLevel,
                    mCurrentPreset.sidechainAttack,
                    mCurrentPreset.sidechainRelease);
            mWelcomeAnimationReadyToPlay = true;
            startWelcomeAnimation();
        }, delay);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.ref_fragment_pads, null);
        mWelcomeAnimationReadyToPlay = false;

        mLightShowManager = ((PadsActivity) getActivity()).getLightShowManager();

        mEffectsPanel = mRootView.findViewById(R.id.pads_screen_effects_menu);
        mEffectsPanel.setVisibility(View.GONE);
        mPresetSelector = mRootView.findViewById(R.id.pads_screen_preset_selector);
        mTopMenu = mRootView.findViewById(R.id.pads_screen_top_menu);
        mNestedFragmentContainer = mRootView.findViewById(R.id.pads_nested_fragment_container);

        // After a configuration change the preview fragment may still be attached, so it is picked
        // up again and its container shown. The preset is taken from preferences instead of the
        // arguments, so the last preset loaded stays on screen.
        if (savedInstanceState != null) {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.pads_nested_fragment_container_card);
            if (fragment != null) {
                mPresetPreviewFragment = (PresetPreviewFragment) fragment;
                mNestedFragmentContainer.setVisibility(View.VISIBLE);
            }
            mCurrentPreset = DataProvider.getPresetById(PreferenceUtil.getCurrentPresetId(getContext()));
        }

        setHasOptionsMenu(true);

        for (int i = 0; i < BUTTONS.length; i++) {

            ViewGroup button = mRootView.findViewById(BUTTONS[i]);

            int padIndex = i;
            // Always returns true, so the listener receives the whole gesture. Without that,
            // ACTION_UP and ACTION_CANCEL would not arrive and the pad would stay held.
            button.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    LightShowPadBackground pad = button.findViewById(R.id.button);
                    // The tag is null until completeAttach has bound a controller, for example
                    // while a preset is still being previewed or downloaded, so touches are then
                    // ignored.
                    PadController pc = (PadController) view.getTag();
                    //This can be null if we didn't yet config the view
                    if (pc != null) {
                        switch (motionEvent.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                pad.setIsHold(true);
                                pc.tap();
                                pad.invalidate();
                                if (mLightShowManager.isLightShowEnabled()) {
                                    // Light-show press and release run only while the light show
                                    // is enabled. Sound playback happens in either case.
                                    mLightShowAnimator.padPressed(padIndex);
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                pad.setIsHold(false);
                                pc.untap();
                                pad.invalidate();
                                if (mLightShowManager.isLightShowEnabled()) {
                                    mLightShowAnimator.padReleased();
                                }
                        }
                    }

                    return true;
                }
            });

        }


        mPrevPreset = mRootView.findViewById(R.id.pads_top_panel_prev_preset);
        mNextPreset = mRootView.findViewById(R.id.pads_top_panel_next_preset);
        mPresetName = mRootView.findViewById(R.id.pads_top_panel_preset_name);

        // Prefers a preset restored from saved state over the one in the fragment arguments.
        Preset preset = mCurrentPreset == null ? DataProvider.getPresetById(getArguments().getInt(ARG_PRESET_ID)) : mCurrentPreset;

        // When no preset is found, only a toast is shown. The pitch, hold, preset navigation, ad
        // and record wiring below is skipped and mAdBannerUtil stays null.
        if (!loadPreset(preset)) {
            return mRootView;
        }

        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).
                getBoolean(getString(R.string.pref_is_onboarding_shown), false)) {
            //We track Home here only if onboarding was already shown, otherwise it is tracked in onboarding.
            GoogleAnalyticsUtil.trackOpenPage(getActivity(), "Home");
            MiscUtils.log("Tracking Home screen - not tracked in onboarding.", false);
        } else {
            MiscUtils.log("Not tracking Home screen - tracked in onboarding.", false);
        }

        MiddleSeekBar seekPitch = mRootView.findViewById(R.id.seekPitch);
        FrameLayout holdLayout = mRootView.findViewById(R.id.toggleHold);
        mToggleLockLocked = mRootView.findViewById(R.id.toggleLockClosedImage);
        mToggleLockOpen = mRootView.findViewById(R.id.toggleLockOpenImage);
        seekPitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar bar) {
                // Without the hold lock, releasing the seek bar snaps pitch back to the middle.
                // Moving the bar to the middle fires onProgressChanged, which sets pitch to 0
                // semitones.
                if (!mIsHoldChecked) {
                    seekPitch.setProgress((int) seekPitch.getMiddle());
                }
            }

            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                int semitones;
                // Below the middle, 10 progress units make one semitone; above it, 5 units do. The
                // result is truncated toward zero. With a middle of 100, progress 85 gives -1.5
                // and then -1, and progress 112 gives 2.4 and then 2.
                if (progress <= seekPitch.getMiddle()) {
                    semitones = (int) ((progress - seekPitch.getMiddle()) / 10);
                    MyLog.d("Pitch is: " + semitones + ", progress: " + progress + ", middle: " + seekPitch.getMiddle());
                    if (mIsCurrentPresetDownloaded) {
                        NativeSoundPlayer.setPitch(semitones);
                    }
                } else {
                    semitones = (int) ((progress - seekPitch.getMiddle()) / 5);
                    MyLog.d("Pitch is: " + semitones + ", progress: " + progress + ", middle: " + seekPitch.getMiddle());
                    if (mIsCurrentPresetDownloaded) {
                        NativeSoundPlayer.setPitch(semitones);
                    }
                }
            }
        });

        // Toggles the hold lock. Turning it off also recentres pitch; turning it on leaves the
        // current pitch in place so it survives the next release of the seek bar.
        holdLayout.setOnClickListener(v -> {
            mIsHoldChecked = !mIsHoldChecked;
            if (!mIsHoldChecked) {
                seekPitch.setProgress((int) seekPitch.getMiddle());
                mToggleLockLocked.setVisibility(View.GONE);
                mToggleLockOpen.setVisibility(View.VISIBLE);
                holdLayout.setBackgroundColor(Color.TRANSPARENT);
            } else {
                mToggleLockLocked.setVisibility(View.VISIBLE);
                mToggleLockOpen.setVisibility(View.GONE);
                holdLayout.setBackgroundResource(R.color.new_app_main);
            }
        });

        setupPrevNextPresetButtons();

        FrameLayout adParent = mRootView.findViewById(R.id.adParent);
        mAdBannerUtil = new AdBannerUtil(adParent);
        mAdBannerUtil.initBannerInContainer(AdBannerUtil.USE_NATIVE_ADS,
                getActivity(), AdBannerUtil.ADMOB_UNIT_ID);

        setupRecordButton();
        setupEffectsButton();

        return mRootView;
    }

    /**
     * Returns false only for a null preset. Otherwise it makes the preset current and chooses
     * between binding its sounds and showing the preview or download fragment.
     */
    private boolean loadPreset(Preset preset) {
        if (preset == null) {
            Toast.makeText(getActivity(), getString(R.string.presetLoading_toast_presetNotFoundById,
                    getString(R.string.pref_contact_email)), Toast.LENGTH_LONG).show();
            return false;
        }
        mCurrentPreset = preset;
        mPresetName.setText(preset.name);

        //if we load a new preset, access granted for ads is reset
        if (PreferenceUtil.getCurrentPresetId(getContext()) != preset.id) {
            PreferenceUtil.setAccessForAdsPresetId(getContext(), -1);
        }

        PreferenceUtil.setCurrentPresetId(getContext(), preset.id);

        boolean userHasSubscription = getSubscriptionsRepository().getActiveSubscription() != null;
        // Access is granted for a preset that is neither premium nor sponsored, for any preset
        // with an active subscription, or for the one preset unlocked through ads. Sounds are
        // bound only if the preset is also downloaded.
        boolean isFreeAccess = (!mCurrentPreset.isPremium() && !mCurrentPreset.isSponsored()) || userHasSubscription;
        isFreeAccess = isFreeAccess || (PreferenceUtil.getAccessForAdsPresetId(getContext()) == preset.id);
        if ((PresetFilesUtils.isPresetDownloaded(getContext(), mCurrentPreset) && isFreeAccess)) {
            // A leftover preview is removed once the preset becomes playable, so it does not cover
            // the pads.
            if (mPresetPreviewFragment != null) {
                getFragmentManager().beginTransaction().remove(mPresetPreviewFragment).commit();
                mPresetPreviewFragment = null;
            }
            mNestedFragmentContainer.setVisibility(View.GONE);
            mIsCurrentPresetDownloaded = true;
            attachSoundsToButtons(mCurrentPreset.padsInfo);
            GoogleAnalyticsUtil.trackOpenPreset(getActivity(), mCurrentPreset.name);
        } else {
            mPresetPreviewFragment = new PresetPreviewFragment();
            Bundle args = new Bundle();
            args.putInt(PresetPreviewFragment.PARAM_PRESET_ID, mCurrentPreset.id);
            mPresetPreviewFragment.setArguments(args);
            mPresetPreviewFragment.setPadsScreenMode(true);
            // The callback can arrive later. It reloads only while the fragment is at least
            // STARTED, which avoids fragment transactions on a stopped fragment.
            mPresetPreviewFragment.setOnPresetDownloadedListener(newPresetId -> {
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    loadPreset(DataProvider.getPresetById(newPresetId));
                }
            });
            getFragmentManager().beginTransaction().replace(R.id.pads_nested_fragment_container_card, mPresetPreviewFragment).commit();
            mNestedFragmentContainer.setVisibility(View.VISIBLE);
            mIsCurrentPresetDownloaded = false;
        }
        return true;
    }

    private void setupRecordButton() {
        mButtonRecord = mRootView.findViewById(R.id.button_record);
        mButtonRecordImage = mRootView.findViewById(R.id.button_record_image);
        mButtonRecordText = mRootView.findViewById(R.id.button_record_text);
        mButtonRhythmsImage = mRootView.findViewById(R.id.button_rhythms_image);
        mButtonRhythmsText = mRootView.findViewById(R.id.button_rhythms_text);

        // Returns false, so the click listener below still fires. This listener only tints the
        // button while it is pressed.
        mButtonRecord.setOnTouchListener((view, motionEvent) -> {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        mButtonRecordImage.setColorFilter(getResources().getColor(R.color.new_app_main));
                        mButtonRecordText.setTextColor(getResources().getColor(R.color.new_app_main));
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
                            motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        mButtonRecordImage.setColorFilter(getResources().getColor(R.color.white));
                        mButtonRecordText.setTextColor(getResources().getColor(R.color.white));
                    }

                    return false;
                }
        );

        mButtonRecord.setOnClickListener(view -> {
                    recordToggle(false);
                }
        );
    }

    private void setupEffectsButton() {
        mEffectsButton = mRootView.findViewById(R.id.button_effects);
        mEffectsButtonText = mRootView.findViewById(R.id.button_effects_text);
        mEffectsCloseButton = mRootView.findViewById(R.id.pads_screen_effect_menu_close_button);

        mEffectsButton.setOnTouchListener((view, motionEvent) -> {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        mEffectsButtonText.setTextColor(getResources().getColor(R.color.new_app_main));
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
                            motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        mEffectsButtonText.setTextColor(getResources().getColor(R.color.white));
                    }

                    return false;
                }
        );
        // The effects panel takes the place of the preset selector and the top menu; the close
        // button restores both.
        mEffectsButton.setOnClickListener(view -> {
            mEffectsPanel.setVisibility(View.VISIBLE);
            mPresetSelector.setVisibility(View.GONE);
            mTopMenu.setVisibility(View.GONE);
        });
        mEffectsCloseButton.setOnClickListener(view -> {
            mEffectsPanel.setVisibility(View.GONE);
            mPresetSelector.setVisibility(View.VISIBLE);
            mTopMenu.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Called with skipSpaceWarning true only from the low-space dialog's buttons, so that dialog
     * is shown at most once per attempt. Every early return leaves mIsRecording unchanged.
     */
    private void recordToggle(boolean skipSpaceWarning) {
        //Don't allow recording if no samples were loaded successfully; a running recording can
        //still be stopped
        if (!mIsRecording && !mIsCurrentPresetDownloaded) return;

        // EXTERNAL_STORAGE_ACCESS_ACTION_START_RECORD ties this call to
        // onExternalStoragePermissionsGranted, which retries recording when permission arrives.
        if (!((PadsActivity) getActivity()).checkExternalStoragePermissions(PadsActivity.EXTERNAL_STORAGE_ACCESS_ACTION_START_RECORD))
            return;

        // The records directory is created on demand. If it still does not exist afterwards, an
        // error toast is shown and recording does not start or stop.
        File recordsDir = ExternalStorageDirsManager.getRecordsDir(getContext());
        if (!recordsDir.exists()) {
            recordsDir.mkdirs();
            recordsDir.mkdir();
        }

        if (!recordsDir.exists()) {
            Toast.makeText(getContext(), R.string.recording_toast_IOError, Toast.LENGTH_LONG).show();
            return;
        }

        StatFs stat = new StatFs(recordsDir.getAbsolutePath());
        // Free bytes are block size times available blocks. Both are widened to long before
        // multiplying so that large volumes do not overflow int.
        long bytesAvailable = ((long) stat.getBlockSize() * (long) stat.getAvailableBlocks());

        // The warning is checked only when starting. The threshold is the configured minutes times
        // 60 times AUDIO_SAMPLE_RATE. If the rate were 1000 and the setting 2 minutes, anything
        // under 120000 bytes would warn, and 90000 bytes would be reported as 1 minute.
        if (!mIsRecording && !skipSpaceWarning && !PreferenceUtil.isNotShowSpaceLeftWarning(getContext())
                && bytesAvailable < getResources().getInteger(R.integer.pref_min_space_minutes) * 60L * AudioUtils.AUDIO_SAMPLE_RATE) {
            //Convert bytes to minutes
            long minutesAvailable = bytesAvailable / (AudioUtils.AUDIO_SAMPLE_RATE * 60);
            SpaceLeftDialog dialog = new SpaceLeftDialog(getContext(), minutesAvailable);
            // Both buttons go on to record. The cancel button also stores that the warning should
            // not be shown again.
            dialog.setOnSaveClickListener(view -> {
                recordToggle(true);
                dialog.dismiss();
            });
            dialog.setOnCancelClickListener(view -> {
                PreferenceUtil.setNotShowSpaceLeftWarning(getContext());
                recordToggle(true);
                dialog.dismiss();
            });

            dialog.show();
            return;
        }

        if (!mIsRecording) {
            // Picks the first free temp name. If the plain name and " (1)" already exist, the file
            // becomes " (2)".
            mRecordFile = new File(recordsDir, getString(R.string.pref_temp_file_name) + getString(R.string.const_wav_extension));
            int i = 1;
            while (mRecordFile.exists()) {
                mRecordFile = new File(recordsDir, getString(R.string.pref_temp_file_name) + " (" + i + ")" + getString(R.string.const_wav_extension));
                i++;
            }
            NativeSoundPlayer.recordStart(mRecordFile.getAbsolutePath());
            // Reset at the start so that, on stop, the save dialog appears only if a pad was
            // pressed during this recording.
            PadController.wasAnyPadPressed = false;

            mButtonRecordImage.setImageResource(R.drawable.btn_record_active);
            mButtonRecordImage.setColorFilter(getResources().getColor(R.color.new_app_main));
            mButtonRecordText.setTextColor(getResources().getColor(R.color.new_app_main));
        } else {
            NativeSoundPlayer.recordStop(mRecordFile.getAbsolutePath());
            mButtonRecordImage.setImageResource(R.drawable.btn_record);
            mButtonRecordImage.setColorFilter(getResources().getColor(R.color.white));
            mButtonRecordText.setTextColor(getResources().getColor(R.color.white));

            // The preset id is written into the WAV file after recordStop, once the native side
            // has finished the file at that path.
            Util.addPresetIdToWavFile(mRecordFile.getAbsolutePath(), mCurrentPreset.id);
            if (PadController.wasAnyPadPressed) {
                showSaveRecordDialog(mRecordFile);
            }
        }
        mIsRecording = !mIsRecording;
    }

    /**
     * Offers the preset name plus the lowest free number as the default save name. For example, if
     * "X 1.wav" and "X 2.wav" already exist in the records directory, "X 3" is offered.
     */
    public void showSaveRecordDialog(File recordFile) {
        String presetName = mCurrentPreset.name;


        File recordsDir = ExternalStorageDirsManager.getRecordsDir(getContext());
        File[] files = recordsDir.listFiles();

        int i = 1;
        String key = presetName + " " + i;
        while (MiscUtils.doesFileExist(files, key + ".wav")) {
            i++;
            key = presetName + " " + i;
        }

        Bitmap recordThumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.default_icon);
        String textToSend = getString(R.string.share_text_createdWith,
                getString(R.string.pref_app_name),
                "http://www.drumpads.example/?utm_source=video_sharing&utm_medium=android&utm_term=video&utm_campaign=video_sharing");

        // The dialog is created once with views supplied by PadsActivity and reused for later
        // recordings; onDestroy releases it.
        if (mSaveShareRecordDialog == null) {
            mSaveShareRecordDialog = new SaveShareRecordDialog(((PadsActivity) getActivity()).getSaveRecordDialogView(),
                    ((PadsActivity) getActivity()).getEnterTextDialogView(), getActivity());
        }

        mSaveShareRecordDialog.setFileParams(recordFile, recordsDir.getAbsolutePath(),
                ExternalStorageDirsManager.getVideosDir(getContext()).getAbsolutePath(),
                key, presetName, recordThumbnail, textToSend, getString(R.string.pref_app_name),
                mCurrentPreset.image, false);
        mSaveShareRecordDialog.show();
    }

    /**
     * Clearing the shown flag lets startWelcomeAnimation play again. The animation still waits for
     * mWelcomeAnimationReadyToPlay.
     */
    public void restartWelcomeAnimation() {
        mLightShowManager.setLightShowWelcomeShown(false);
        startWelcomeAnimation();
    }

    /**
     * Plays a single press and release on pad 0. It is marked as shown only when the light show is
     * enabled, so with the light show off it remains pending.
     */
    public void startWelcomeAnimation() {
        if (!mWelcomeAnimationReadyToPlay) return;
        if (getActivity() == null) return;
        if (!mLightShowManager.isLightShowWelcomeShown()) {
            if (mLightShowManager.isLightShowEnabled()) {
                mLightShowAnimator.padPressed(0, true);
                mLightShowAnimator.padReleased();
                mLightShowManager.setLightShowWelcomeShown(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ad removal is checked right after registering, which catches purchase changes made while
        // the screen was paused.
        getPurchasesRepository().addOnStateChangedListener(mOnStateChangedListener);
        checkIsNoAdsOwned();
        hideBannerIfRemoved(getContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        getPurchasesRepository().removeOnStateChangedListener(mOnStateChangedListener);
    }

    /**
     * Recycles the animator, releases the save dialog and drops any pending delayed player start.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLightShowAnimator != null) {
            mLightShowAnimator.recycle();
        }
        if (mSaveShareRecordDialog != null) {
            mSaveShareRecordDialog.onDestroy();
        }

        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageData) {
        super.onActivityResult(requestCode, resultCode, imageData);

    }

    public void hideBannerIfRemoved(Context context) {
        // mAdBannerUtil is null if onCreateView returned early because no preset was found.
        if (mAdBannerUtil != null) {
            mAdBannerUtil.hideBannerIfRemoved(context);
        }
    }

    /**
     * Returns true only when the save dialog exists and consumes the back press.
     */
    @Override
    public boolean onBackPressed() {
        return mSaveShareRecordDialog != null && mSaveShareRecordDialog.onBackPressed();
    }

    /**
     * Handles only the start-record action, retrying the toggle that was held back while
     * permission was requested.
     */
    @Override
    public void onExternalStoragePermissionsGranted(int action) {
        switch (action) {
            case PadsActivity.EXTERNAL_STORAGE_ACCESS_ACTION_START_RECORD:
                recordToggle(false);
                break;
        }
    }

    private void setupPrevNextPresetButtons() {
        mNextPreset.setOnClickListener(view -> loadNextPreset());
        mPrevPreset.setOnClickListener(view -> loadPrevPreset());
    }

    /**
     * Ignored unless the fragment is at least STARTED. A null preset from the carousel ends in
     * loadPreset's not-found toast.
     */
    private void loadNextPreset() {
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;

        Preset nextPreset = PresetsCarouselManager.getNextPreset(getContext());
        loadPreset(nextPreset);
    }

    private void loadPrevPreset() {
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;

        Preset prevPreset = PresetsCarouselManager.getPrevPreset(getContext());
        loadPreset(prevPreset);
    }

    /**
     * Only ever writes true to the remove-ads preference, for a no-ads purchase or an active
     * subscription. The banner is hidden only when the view exists.
     */
    private void checkIsNoAdsOwned() {
        if (getPurchasesRepository().isNoAdsOwned() || getSubscriptionsRepository().getActiveSubscription() != null) {

            SharedPreferences sharedPref = PreferenceManager.
                    getDefaultSharedPreferences(getActivity());
            sharedPref.edit().putBoolean(getString(R.string.pref_item_remove_ads), true).apply();

            if (mRootView != null) {
                hideBannerIfRemoved(getActivity());
            }
        }
    }
}
