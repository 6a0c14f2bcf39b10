/*
 * Shows one preset's preview screen: a video thumbnail that opens the clip on YouTube, a streamed
 * audio preview with a progress arc, a favourite toggle, and a bottom area offering open, download
 * progress, get, or premium/ads options. setupUi rebuilds that state from the active subscription,
 * the download manager's state for the preset and whether its files exist on disk. A lifecycle
 * observer on the view registers the download listener and starts a repeating UI refresh loop on
 * resume, and undoes both on pause. A pre-draw listener decides once per view whether the buttons
 * follow the content or sit at the screen bottom. The downloading flag survives recreation, so a
 * download that finished while the screen was inactive still opens the preset.
 */
package com.calrozo.ui.menuFragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.SkuDetails;
import com.google.android.youtube.player.YouTubeIntents;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.calrozo.GenreApplication;
import com.calrozo.data.DataProvider;
import com.calrozo.data.dto.Preset;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.managers.FavouritePresetsManager;
import com.calrozo.myutillibrary.System.MyLog;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.network.presetsDownloadManager.PresetFilesUtils;
import com.calrozo.network.presetsDownloadManager.PresetsDownloadManager;
import com.calrozo.subscriptions.purchases.BillingConstants;
import com.calrozo.subscriptions.subscriptions.Subscription;
import com.calrozo.ui.R;
import com.calrozo.ui.menuFragments.storeFragments.BaseStoreFragment;
import com.calrozo.ui.view.ArcView;
import com.calrozo.ui.view.VideoThumbWebImageView;
import com.calrozo.util.GoogleMediationAdsUtils;
import com.calrozo.util.PreferenceUtil;

import java.io.IOException;

public class PresetPreviewFragment extends BaseStoreFragment {


    /**
     * Key under which onSaveInstanceState stores mIsDownloadingPreset and onActivityCreated reads
     * it back.
     */
    private static final String PARAM_IS_DOWNLOADING_PRESET = "PresetPreviewFragment_PARAM_IS_DOWNLOADING_PRESET";
    /**
     * Argument key that onCreateView reads as an int to look up the preset through DataProvider,
     * so the fragment's arguments must carry it before the view is created.
     */
    public static final String PARAM_PRESET_ID = "PresetPreviewFragment_PARAM_PRESET_ID";

    /**
     * Drives mUpdateUiRunnable's repeating loop; handlePause clears every callback and message on
     * it, which is what stops the loop.
     */
    Handler mHandler = new Handler();
    /**
     * Receiver that openCurrentPreset notifies; while it is null, openCurrentPreset does nothing,
     * not even storing the current preset id.
     */
    OnPresetDownloadedListener mOnPresetDownloadedListener;
    /**
     * True while a download of this preset is believed to be running; set by the ad callbacks and
     * resynced from the manager by updatePresetDownloadingState, then checked on resume.
     */
    boolean mIsDownloadingPreset = false;
    boolean mIsPadsScreenMode = false;
    String mPresetDownloadInQueueText;
    /**
     * One player for the whole fragment lifetime: reset and prepared again on each view creation,
     * released only in onDestroy.
     */
    MediaPlayer mMediaPlayer = new MediaPlayer();
    /**
     * Once set by a failed setDataSource it is never cleared, so setupAudioPreview keeps the audio
     * container hidden from then on.
     */
    boolean mIsErrorLoadingAudioPreview = false;
    /**
     * Set by runnables posted after a layout adjustment; once true, the pre-draw listener removes
     * itself and lets drawing proceed.
     */
    boolean mIsStretchingDone = false;

    /**
     * Re-read on every setupUi; null means no active subscription, which makes premium and
     * sponsored presets require premium.
     */
    Subscription mActiveSubscription = null;
    /**
     * Mirrors the base class's loading state; while false, setupBottomContainer keeps the
     * try/watch-ads container hidden.
     */
    boolean mIsSyncSubscriptionDone = false;

    PresetsDownloadManager mPresetsDownloadManager;

    public interface OnPresetDownloadedListener {
        void onPresetDownloaded(int presetId);
    }

    public void setOnPresetDownloadedListener(OnPresetDownloadedListener listener) {
        mOnPresetDownloadedListener = listener;
    }

    /**
     * May run before the view exists; the stored flag is applied to mClose in onCreateView and
     * read again by setupBottomContainer for the terms spacer.
     */
    public void setPadsScreenMode(boolean enable) {
        mIsPadsScreenMode = enable;
        if (mClose != null) {
            mClose.setVisibility(mIsPadsScreenMode ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing here also switches the button and arc back to the paused look, so a returning
        // user does not see a pause icon over a stopped player.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            handlePlaybackPaused();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Released here and not in onDestroyView because the player belongs to the fragment, not
        // to one view; it must not be used after this.
        mMediaPlayer.release();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the downloading flag is restored; handleResume then uses it to catch a download
        // that completed meanwhile.
        if (savedInstanceState != null) {
            mIsDownloadingPreset = savedInstanceState.getBoolean(PARAM_IS_DOWNLOADING_PRESET, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PARAM_IS_DOWNLOADING_PRESET, mIsDownloadingPreset);
    }

    @Override
    protected void updateUi() {
        setupUi();
    }

    @Override
    protected void setLoadedViewVisibility(boolean isLoaded) {
        mIsSyncSubscriptionDone = isLoaded;
    }

    @Override
    protected void setLoadingViewVisibility(boolean isLoading) {
        mIsSyncSubscriptionDone = !isLoading;
    }

    @Override
    protected void setErrorViewVisibility(boolean isError) {
        // Only a true error shows a toast; false leaves the screen unchanged.
        if (isError) {
            ToastFactory.makeText(getContext(), getResources().getString(R.string.subscriptions_onboarding_store_genericError), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so no layout params are generated for the root from a container
        // here.
        mRoot = inflater.inflate(R.layout.new_preset_preview, null);

        GoogleAnalyticsUtil.trackOpenPage(getActivity(), "Preview Preset");

        mPresetsDownloadManager = ((GenreApplication)getActivity().getApplication()).getPresetsDownloadManager();

        // Every later setup method dereferences mPreset, so it must be assigned before any of them
        // run.
        mPreset = DataProvider.getPresetById(getArguments().getInt(PARAM_PRESET_ID));

        mVideoContainer = mRoot.findViewById(R.id.preset_preview_video_container);
        mNoVideoContainer = mRoot.findViewById(R.id.preset_preview_no_video_container);
        mVideoOverlay = mRoot.findViewById(R.id.preset_preview_overlay);
        // Posted so it runs after layout, when the video container has a measured height that the
        // overlay can copy.
        mVideoOverlay.post(() -> {
            mVideoOverlay.getLayoutParams().height = mVideoContainer.getHeight();
            mVideoOverlay.requestLayout();
        });

        mTryForFreeOrWatchAdsContainer = mRoot.findViewById(R.id.preset_preview_try_for_free_or_watch_ads);
        mGetContainer = mRoot.findViewById(R.id.preset_preview_get);
        mDownloadingContainer = mRoot.findViewById(R.id.preset_preview_download);
        mSubscriptionCondition = mRoot.findViewById(R.id.preset_preview_purchase_condition);
        mSubscriptionTerms = mRoot.findViewById(R.id.preset_preview_subscriptions_terms);
        mDownloadProgressForeground = mRoot.findViewById(R.id.preset_preview_download_progress_foreground);
        mDownloadProgressBackground = mRoot.findViewById(R.id.preset_preview_download_progress_background);
        mDownloadProgressText = mRoot.findViewById(R.id.preset_preview_download_progress_text);
        mScrollingContainer = mRoot.findViewById(R.id.preset_preview_scrolling_container);
        mBottomButtonsContainer = mRoot.findViewById(R.id.preset_preview_bottom_buttons_container);
        mStretchingBottomSpacer = mRoot.findViewById(R.id.preset_preview_stretching_bottom_spacer);
        mClose = mRoot.findViewById(R.id.preset_preview_close);
        mOpenContainer = mRoot.findViewById(R.id.preset_preview_open);
        mClose.setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().finish();
            }
        });
        mClose.setVisibility(mIsPadsScreenMode ? View.GONE : View.VISIBLE);
        mCancelDownload = mRoot.findViewById(R.id.preset_preview_cancel_download);
        mYoutubePreview = mRoot.findViewById(R.id.preset_preview_video);
        mPresetName = mRoot.findViewById(R.id.preset_preview_name);
        mPresetDescription = mRoot.findViewById(R.id.preset_preview_description);
        mFavoriteButton = mRoot.findViewById(R.id.preset_preview_favorite);
        mPresetPreviewDescriptionContainer = mRoot.findViewById(R.id.preset_preview_description_container);
        mPresetPreviewTermsSpacer = mRoot.findViewById(R.id.preset_preview_terms_spacer);
        mTryForFree = mRoot.findViewById(R.id.preset_preview_try_for_free);
        mWatchAds = mRoot.findViewById(R.id.preset_preview_watch_ads);
        mGet = mRoot.findViewById(R.id.preset_preview_get_button);
        mOpen = mRoot.findViewById(R.id.preset_preview_open_button);
        mPlayVideo = mRoot.findViewById(R.id.preset_preview_play_video);
        mPlayAudio = mRoot.findViewById(R.id.preset_preview_play_audio_preview);
        mAudioPreviewContainer = mRoot.findViewById(R.id.preset_preview_audio_preview);
        mAudioPreviewProgressBar = mRoot.findViewById(R.id.preset_preview_audio_preview_progress_bar);
        mAudioPreviewLoadingBar = mRoot.findViewById(R.id.preset_preview_audio_preview_loading_bar);

        mAudioPreviewProgressBar.setPaintParams(getResources().getColor(R.color.new_app_main), getResources().getDimensionPixelSize(R.dimen.space_x1by4));

        mAudioPreviewProgressBar.setStartAngle(-90);
        // The arc starts at angle 0, i.e. empty, and updateAudioPreviewProgressBar grows it during
        // playback.
        mAudioPreviewProgressBar.setAngle(0);

        // Must run before setupUi, because setupAudioPreview reads mIsErrorLoadingAudioPreview,
        // which this call may set.
        setupAudioPreviewMediaPlayer();

        setupVideoPreviewButton();


        mPresetDownloadInQueueText = getString(R.string.preset_download_inQueue);

        // Registered on every view creation; it stays until mIsStretchingDone lets it remove
        // itself.
        mRoot.getViewTreeObserver().addOnPreDrawListener(mOnPreDrawListener);

        // Observing the view lifecycle ties listener registration and the refresh loop to the
        // visible view, not to the fragment instance.
        getViewLifecycleOwner().getLifecycle().addObserver(new PresetPreviewLifecycleObserver());

        setupUi();
        setupFavoriteButton();

        return mRoot;
    }

    /**
     * Starts asynchronous preparation at view creation, from idle again if an earlier view
     * prepared the player. The play icon stays invisible until onPrepared fires, so start() is
     * never called on an unprepared player.
     */
    private void setupAudioPreviewMediaPlayer() {
        // Without an audio preview the player is left unprepared; setupAudioPreview then hides the
        // container, so the play button is never reachable.
        if (!mPreset.hasAudioPreview()) {
            return;
        }
        mPlayAudio.setVisibility(View.INVISIBLE);
        mAudioPreviewProgressBar.setVisibility(View.INVISIBLE);
        try {
            // reset returns a player prepared by an earlier view to idle, the only state in which
            // setDataSource is allowed.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(mPreset.audioPreview);
        } catch (IOException e) {
            MyLog.e("Error loading audio preview for preset: " + mPreset.name +": " + e.toString());
            mIsErrorLoadingAudioPreview = true;
            mAudioPreviewContainer.setVisibility(View.GONE);
            return;
        }
        // Listeners are attached before prepareAsync so the prepared callback cannot be missed.
        mMediaPlayer.setOnPreparedListener(mp -> {
            mAudioPreviewLoadingBar.setVisibility(View.GONE);
            mPlayAudio.setVisibility(View.VISIBLE);
        });
        mMediaPlayer.setOnCompletionListener(mp -> handlePlaybackPaused());
        mMediaPlayer.prepareAsync();
    }

    private void setupVideoPreviewButton() {
        mPlayVideo.setOnClickListener(v -> {
            runYoutubeAction(mPreset.videoPreview);
        });
    }

    private boolean willBottomButtonsContainerScroll() {
        // True when the single child of the ScrollView is taller than its viewport, e.g. content
        // 1400 px in a 1200 px container.
        return getScrollingContainerContentHeight() > mScrollingContainer.getHeight();
    }

    private int getScrollingContainerContentHeight() {
        return mScrollingContainer.getChildAt(0).getHeight();
    }

    /**
     * Pins the scroll view to its content height and drops its weight, so the LinearLayout stops
     * stretching it.
     */
    private void fixScrollingContainerHeight() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mScrollingContainer.getLayoutParams();
        params.height = getScrollingContainerContentHeight();
        params.weight = 0;
        mScrollingContainer.requestLayout();
    }

    /**
     * Example: content 800 px inside a 1200 px container gets a fixed height of 800, and the
     * spacer is made visible beneath it.
     */
    private void makeButtonsStickToContent() {
        fixScrollingContainerHeight();
        mStretchingBottomSpacer.setVisibility(View.VISIBLE);
        // The flag is set in a post so it flips after the requested layout is queued; the next
        // pre-draw then removes the listener.
        mScrollingContainer.post(() -> {
            this.mIsStretchingDone = true;
        });
    }

    /**
     * Keeps the weighted layout as is and only forces a fresh layout and draw of the button
     * container.
     */
    private void makeButtonsStickToScreenBottom() {
        mBottomButtonsContainer.requestLayout();
        mBottomButtonsContainer.invalidate();
        mBottomButtonsContainer.post(() -> {
            mIsStretchingDone = true;
        });
    }

    private void setupUi() {
        MyLog.d("SetupUi is called for preset " + mPreset.name);
        // Must come first: setupBottomContainer and isPremiumRequired read the subscription it
        // refreshes.
        updateSubscription();
        setupPremium();
        setupTexts();
        setupVideoContainer();
        setupBottomContainer();
        setupButtons();
        setupAudioPreview();
    }

    private void updateSubscription() {
        mActiveSubscription = ((GenreApplication)getActivity().getApplication())
                .getSubscriptionsRepository().getActiveSubscription();
    }

    private void setupTexts() {
        mYoutubePreview.setImageUrl(getYoutubeVideoPreviewString());
        mPresetName.setText(mPreset.name);
        mPresetDescription.setText(mPreset.getDescription());
    }

    private void setupVideoContainer() {
        mVideoContainer.setVisibility(mPreset.hasVideoPreview() ? View.VISIBLE : View.GONE);
        mNoVideoContainer.setVisibility(mPreset.hasVideoPreview() ? View.GONE : View.VISIBLE);
    }

    /**
     * Hides all four bottom states, then shows at most one. If the preset is open, Open is shown;
     * else any non-idle download state shows progress; else a premium requirement shows try/watch
     * ads and hides the description, otherwise Get and the description are shown.
     */
    final void setupBottomContainer() {
        mDownloadingContainer.setVisibility(View.GONE);
        mGetContainer.setVisibility(View.GONE);
        mTryForFreeOrWatchAdsContainer.setVisibility(View.GONE);
        mOpenContainer.setVisibility(View.GONE);

        mPresetPreviewTermsSpacer.setVisibility(mIsPadsScreenMode ? View.GONE : View.VISIBLE);

        if (isPresetOpen()) {
            mOpenContainer.setVisibility(View.VISIBLE);
        } else {
            int downloadState = mPresetsDownloadManager.getDownloadState(mPreset.id);
            // Preset downloading (state 0 means no download)
            if (downloadState != PresetsDownloadManager.STATE_NONE) {
                mDownloadingContainer.setVisibility(View.VISIBLE);
            // Preset not downloading
            } else {
                if (isPremiumRequired()) {
                    mTryForFreeOrWatchAdsContainer.setVisibility(View.VISIBLE);
                    mPresetPreviewDescriptionContainer.setVisibility(View.GONE);
                } else {
                    mTryForFreeOrWatchAdsContainer.setVisibility(View.GONE);
                    mPresetPreviewDescriptionContainer.setVisibility(View.VISIBLE);
                    mGetContainer.setVisibility(View.VISIBLE);
                }

                // Overrides the premium branch until subscription sync finishes, so a premium
                // preset shows none of the four containers meanwhile.
                if (!mIsSyncSubscriptionDone) {
                    mTryForFreeOrWatchAdsContainer.setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * Picks regular or trial wording depending on whether the trial is used; the price line
     * changes only when both weekly and monthly SKU details are loaded, otherwise it keeps its
     * earlier text.
     */
    private void setupPremium() {
        String termsOfService;
        String premiumButton;

        boolean isTrialUsed = getPurchasesRepository().isTrialUsed();

        if (isTrialUsed) {
            termsOfService = getResources().getString(R.string.subscriptions_termsOfService_regular);
            premiumButton = getResources().getString(R.string.preset_preview_getPremium);
        } else {
            termsOfService = getResources().getString(R.string.subscriptions_termsOfService_trial);
            premiumButton = getResources().getString(R.string.preset_preview_tryPremium);
        }

        mSubscriptionCondition.setText(termsOfService);
        mTryForFree.setText(premiumButton);

        SkuDetails skuWeek = getPurchasesRepository().getSkuDetails(BillingConstants.SKU_ID_WEEK);
        SkuDetails skuMonth = getPurchasesRepository().getSkuDetails(BillingConstants.SKU_ID_MONTH);

        if (skuWeek != null && skuMonth != null) {
            // After a used trial the monthly price is shown with the regular text; otherwise the
            // weekly price with the free-trial text.
            String subscriptionTerms = isTrialUsed ?
                    getResources().getString(R.string.subscriptions_onboarding_store_regular, getPriceString(skuMonth))
                    : getString(R.string.subscriptions_onboarding_store_free, getPriceString(skuWeek));

            mSubscriptionTerms.setText(subscriptionTerms);
        }
    }

    /**
     * Example: a premium preset with no subscription gives true; the same preset with a
     * subscription, or a free non-sponsored preset, gives false.
     */
    private boolean isPremiumRequired() {
        return (mPreset.isPremium() || mPreset.isSponsored()) && mActiveSubscription == null;
    }

    private boolean isPresetOpen() {
        // A downloaded premium preset still counts as not open while no subscription is active.
        return !isPremiumRequired() && PresetFilesUtils.isPresetDownloaded(getContext(), mPreset);
    }

    private void setupButtons() {
        // Visibility changes only for sponsored or premium presets; the premium check runs second,
        // so a preset that is both hides Watch Ads.
        if (mPreset.isSponsored()) {
            mWatchAds.setVisibility(View.VISIBLE);
            mTryForFree.setVisibility(View.VISIBLE);
        }
        if (mPreset.isPremium()) {
            mWatchAds.setVisibility(View.GONE);
            mTryForFree.setVisibility(View.VISIBLE);
        }

        mWatchAds.setOnClickListener(v -> {
            // Both error and success start the no-ads download and mark it as downloading, so an
            // ad failure still delivers the preset; an interrupted ad or no ads loaded change
            // nothing.
            GoogleMediationAdsUtils.getInstance().showSponsoredAd(mPreset, new GoogleMediationAdsUtils.OnSponsoredAdClosedListener() {
                @Override
                public void onError() {
                    mIsDownloadingPreset = true;
                    ToastFactory.makeText(getContext(), getString(R.string.presetPreview_sponsoredAds_error), Toast.LENGTH_SHORT).show();
                    mPresetsDownloadManager.downloadSponsoredPresetWithNoAds(mPreset);
                    setupUi();
                }

                @Override
                public void onSuccess() {
                    // User watched ads until the end, gets preset with no ads
                    mIsDownloadingPreset = true;
                    ToastFactory.makeText(getContext(), getString(R.string.presetPreview_sponsoredAds_success), Toast.LENGTH_SHORT).show();
                    mPresetsDownloadManager.downloadSponsoredPresetWithNoAds(mPreset);
                    setupUi();
                }

                @Override
                public void onAdsInterrupted() {
                    // User closed ads prematurely, no preset
                }

                @Override
                public void onNoAdsLoaded() {
                    // No ads loaded
                }
            });
        });

        mGet.setOnClickListener(v -> {
            // After queuing, the bottom area and the downloading flag are refreshed from the
            // manager's new state.
            mPresetsDownloadManager.download(mPreset);

            setupBottomContainer();
            updatePresetDownloadingState();
        });

        mTryForFree.setOnClickListener(v -> {
            if (getActivity() != null) {
                // Always starts the weekly SKU purchase, whether or not the trial was already
                // used.
                getPurchasesRepository().purchaseSubscription(getActivity(), BillingConstants.SKU_ID_WEEK);
            }
        });

        mOpen.setOnClickListener(v -> {
            openCurrentPreset();
        });

        mCancelDownload.setOnClickListener(v -> {
            // The same refresh as after Get, so the bottom area and flag fall back to the idle
            // state.
            mPresetsDownloadManager.cancelDownload(mPreset.id);
            setupBottomContainer();
            updatePresetDownloadingState();
        });
    }

    private void setupAudioPreview() {
        // Shown only when the preset has a preview and setting its data source did not fail.
        if (mPreset.hasAudioPreview() && !mIsErrorLoadingAudioPreview) {
            mAudioPreviewContainer.setVisibility(View.VISIBLE);
        } else {
            mAudioPreviewContainer.setVisibility(View.GONE);
        }

        // Toggles playback; start is reachable only after preparation, since the button stays
        // invisible until onPrepared.
        mPlayAudio.setOnClickListener(v -> {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                handlePlaybackPaused();
            } else {
                mMediaPlayer.start();
                handlePlaybackStarted();
            }
        });
    }

    private void handlePlaybackStarted() {
        mPlayAudio.setImageResource(R.drawable.ic_round_pause_circle_filled);
        mAudioPreviewProgressBar.setVisibility(View.VISIBLE);
    }

    private void handlePlaybackPaused() {
        mPlayAudio.setImageResource(R.drawable.circle_icon_play);
        mAudioPreviewProgressBar.setVisibility(View.INVISIBLE);
    }

    private String getYoutubeVideoPreviewString() {
        // Builds the thumbnail URL by inserting the preset's video id.
        return "http://img.youtube.com/vi/" + mPreset.videoPreview + "/hqdefault.jpg";
    }

    /**
     * Stores the preset as current before notifying, so the receiver can rely on the saved id.
     */
    final void openCurrentPreset() {
        if (mOnPresetDownloadedListener != null) {
            PreferenceUtil.setCurrentPresetId(getContext(), mPreset.id);
            mOnPresetDownloadedListener.onPresetDownloaded(mPreset.id);
        }
    }

    /**
     * On resume, a download flagged as running whose files now exist clears the flag and opens the
     * preset; if still downloading, the flag stays set.
     */
    private void handlePresetDownloadedWhileFragmentWasInactive() {
        if (!mIsDownloadingPreset) {
            return;
        }
        if (PresetFilesUtils.isPresetDownloaded(getContext(), mPreset)) {
            mIsDownloadingPreset = false;
            openCurrentPreset();
        }
    }

    /**
     * Resume refreshes the bottom area, registers for download events, checks for a completion
     * missed while paused, then starts the refresh loop; pause unregisters and removes every
     * handler callback, ending the loop.
     */
    public class PresetPreviewLifecycleObserver implements LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void handleResume() {
            setupBottomContainer();
            mPresetsDownloadManager.addOnPresetDownloadListener(mOnPresetDownloadEventListener);
            handlePresetDownloadedWhileFragmentWasInactive();
            mUpdateUiRunnable.run();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void handlePause() {
            mPresetsDownloadManager.removeOnPresetDownloadListener(mOnPresetDownloadEventListener);
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    final void updatePresetDownloadingState() {
        // Resyncs the flag with the manager, so any non-idle state counts as downloading.
        mIsDownloadingPreset = isDownloadingPreset();
    }

    private boolean isDownloadingPreset() {
        return mPresetsDownloadManager.getDownloadState(mPreset.id) != PresetsDownloadManager.STATE_NONE;
    }

    /**
     * Returning false cancels the current draw. A height of 0 means layout has not happened yet; a
     * required premium always puts the buttons at the screen bottom. Drawing resumes once a posted
     * runnable sets mIsStretchingDone.
     */
    ViewTreeObserver.OnPreDrawListener mOnPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (mScrollingContainer.getHeight() == 0) {
                return false;
            }
            if (mIsStretchingDone) {
                mRoot.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }

            if (willBottomButtonsContainerScroll() || isPremiumRequired()) {
                makeButtonsStickToScreenBottom();
            } else {
                makeButtonsStickToContent();
            }

            return false;
        }
    };

    /**
     * A completion for any preset refreshes the bottom area, but only a matching id opens this
     * preset; a failure shows the manager's message whichever preset failed.
     */
    PresetsDownloadManager.OnPresetDownloadEventListener mOnPresetDownloadEventListener = new PresetsDownloadManager.OnPresetDownloadEventListener() {
        @Override
        public void onPresetDownloadCompleted(int downloadedPresetId) {
            setupBottomContainer();
            if (downloadedPresetId == mPreset.id) {
                openCurrentPreset();
            }
            updatePresetDownloadingState();
        }

        @Override
        public void onPresetDownloadFailed(int failedPresetId, String errorMessage) {
            setupBottomContainer();
            ToastFactory.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
            updatePresetDownloadingState();
        }
    };

    /**
     * Only while playing. Example: position 15000 ms of 60000 ms gives 360 * 0.25 = 90.
     */
    private void updateAudioPreviewProgressBar() {
        if (!mMediaPlayer.isPlaying()) {
            return;
        }
        int progressAngle = (int) (360 * ((float)mMediaPlayer.getCurrentPosition() / (float)mMediaPlayer.getDuration()));
        mAudioPreviewProgressBar.setAngle(progressAngle);
        mAudioPreviewProgressBar.invalidate();
    }

    /**
     * Example: progress 40 with a 500 px background gives a 200 px foreground and "40%"; the
     * queued state shows the queue text, and other states leave the bar unchanged.
     */
    private void updateDownloadProgressBar() {
        int downloadState = mPresetsDownloadManager.getDownloadState(mPreset.id);
        // States 2 and 3: downloading or unpacking
        if (downloadState == PresetsDownloadManager.STATE_DOWNLOADING
                || downloadState == PresetsDownloadManager.STATE_UNPACKING) {
            int progressWidth = (int)(((float)mPresetsDownloadManager.getDownloadProgress() / 100) * mDownloadProgressBackground.getWidth());
            mDownloadProgressForeground.getLayoutParams().width = progressWidth;
            mDownloadProgressForeground.requestLayout();
            mDownloadProgressText.setText(mPresetsDownloadManager.getDownloadProgress() + "%");
        }
        // State 1: waiting in the download queue
        if (downloadState == PresetsDownloadManager.STATE_QUEUED) {
            mDownloadProgressText.setText(mPresetDownloadInQueueText);
        }
    }

    /**
     * Reposts itself every 16 ms; started by handleResume and stopped only by handlePause clearing
     * the handler.
     */
    Runnable mUpdateUiRunnable = new Runnable() {
        @Override
        public void run() {
            updateDownloadProgressBar();
            updateAudioPreviewProgressBar();
            mHandler.postDelayed(this, 16);
        }
    };

    /**
     * Records the video as used, then tries the standalone player starting at 0 ms, without
     * autoplay, in lightbox mode; it falls back to the browser when the intent cannot be resolved
     * or its activity is missing.
     */
    private void runYoutubeAction(String videoId) {
        PreferenceUtil.setVideoUsed(getActivity(), videoId);
        if (YouTubeIntents.canResolvePlayVideoIntent(this.getActivity())) {
            Intent intent = YouTubeStandalonePlayer.createVideoIntent(getActivity(),
                    getString(R.string.pref_youtube_key),
                    videoId,
                    0,
                    false,
                    true);
            try {
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Thrown when the YouTube Activity couldn't be started, e.g. when the YouTube app is not installed.
                runYoutubeActionInBrowser(videoId);
            }
        } else {
            runYoutubeActionInBrowser(videoId);
        }
    }

    /**
     * Formats the play URL resource with the video id; any failure to start an activity is printed
     * and ignored.
     */
    private void runYoutubeActionInBrowser(String videoId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getString(R.string.pref_youtube_video_play_url, videoId)));
        try {
            getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The manager is queried by string id; each click toggles membership and calls this method
     * again to refresh the icon and reinstall the listener.
     */
    private void setupFavoriteButton() {
        final String presetIdStr = mPreset.id+"";
        if (FavouritePresetsManager.isPresetFavourite(presetIdStr)) {
            mFavoriteButton.setImageResource(R.drawable.icon_fav_active);
        } else {
            mFavoriteButton.setImageResource(R.drawable.icon_fav_normal);
        }
        mFavoriteButton.setOnClickListener(v -> {
            if (!FavouritePresetsManager.isPresetFavourite(presetIdStr)) {
                FavouritePresetsManager.addPresetToFavourites(getContext(), presetIdStr);
            } else {
                FavouritePresetsManager.removePresetFromFavourites(getContext(), presetIdStr);
            }
            setupFavoriteButton();
        });
    }


    /**
     * Assigned in onCreateView from the PARAM_PRESET_ID argument; the view fields below are bound
     * there too.
     */
    Preset mPreset;

    FrameLayout mVideoContainer;
    FrameLayout mNoVideoContainer;
    View mVideoOverlay;


    View mDownloadProgressBackground;
    View mTryForFreeOrWatchAdsContainer;
    View mGetContainer;
    View mOpenContainer;
    Button mOpen;
    View mDownloadingContainer;
    View mDownloadProgressForeground;
    TextView mDownloadProgressText;

    ScrollView mScrollingContainer;
    FrameLayout mBottomButtonsContainer;
    View mStretchingBottomSpacer;

    View mClose;
    View mRoot;

    ImageView mCancelDownload;
    VideoThumbWebImageView mYoutubePreview;
    TextView mPresetName;
    TextView mPresetDescription;
    ImageView mFavoriteButton;
    View mPresetPreviewDescriptionContainer;
    View mPresetPreviewTermsSpacer;

    Button mTryForFree;
    Button mWatchAds;
    Button mGet;

    TextView mSubscriptionCondition;
    TextView mSubscriptionTerms;

    View mAudioPreviewContainer;
    ImageView mPlayAudio;
    ArcView mAudioPreviewProgressBar;
    View mAudioPreviewLoadingBar;
    View mPlayVideo;
}
