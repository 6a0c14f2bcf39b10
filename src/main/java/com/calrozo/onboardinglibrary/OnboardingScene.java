/*
 * Builds the view for one onboarding page as an image page, a YouTube link page, a sign-in page or
 * a looping video page, chosen by which constructor is used. Every constructor funnels into init,
 * which inflates the layout and fills the title. Video pages borrow a VideoView owned by the
 * caller. The caller moves them through prepareToShowVideoView, startVideo and resetVideoScene as
 * the page comes and goes. The mute choice lives in a static flag, so each video page applies it
 * to its own MediaPlayer once that player is prepared.
 */
package com.calrozo.onboardinglibrary;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.YoutubeUtils;
import com.yelp.android.webimageview.WebImageView;

public class OnboardingScene {

    private FrameLayout mRootView;
    private WebImageView mImageView;
    private TextView mTitleText;
    private TextView mDescriptionText;

    // This property is shared among all instances of every scene of this
    // onboarding screen, so that this state has not been reset after onboarding
    // completed but has been preserved until application will not terminated by system.
    private static boolean mIsMediaPlayerMuted;

    private MediaPlayer mVideoMediaPlayer;
    private FrameLayout mVideoViewContainer;

    /**
     * mIsVideoPrepared and mIsVideoStarted form a handshake. The preview image is hidden only once
     * both are true, whichever of startVideo or onPrepared happens last.
     */
    private boolean mIsVideoPrepared = false;
    private boolean mIsVideoStarted = false;
    private boolean mIsVideoScene = false;

    private String mVideoPath;
    private VideoView mVideoView;
    private ImageView mVideoImageView;
    private LinearLayout mTapToEnableSound;
    private TextView mSoundTextView;
    private ImageView mSoundIconView;
    private ImageView mYoutubePlayButton;

    /**
     * YouTube page: a still image whose click passes the video id, key and install message to
     * YoutubeUtils.tryPlayYoutubeVideo. The Activity is kept for that call.
     */
    public OnboardingScene(final Activity activity,
                           String title,
                           String description,
                           final String youtubeVideoId,
                           final String apiKey,
                           final String messageToInstall,
                           int imageId,
                           ImageView.ScaleType imageScaleType) {
        mIsVideoScene = false;
        init(activity, title, description);
        mImageView.setImageResource(imageId);
        mImageView.setVisibility(View.VISIBLE);
        if (imageScaleType != null) {
            mImageView.setScaleType(imageScaleType);
        }

        // The play button is only a visual cue. It is made non-clickable so it does not take the
        // click itself, and playback is wired to the image below.
        mYoutubePlayButton.setVisibility(View.VISIBLE);
        mYoutubePlayButton.setClickable(false);

        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YoutubeUtils.tryPlayYoutubeVideo(activity, youtubeVideoId, apiKey, messageToInstall);
            }
        });
    }

    /**
     * Sign-in page: passing a null description to init selects the sign-in layout. The listener is
     * captured as it is now, so a later change to the caller's listener is not seen here.
     */
    public OnboardingScene(Context context,
                           String title,
                           int imageId,
                           final View.OnClickListener onSignInButtonClickListener) {
        mIsVideoScene = false;
        init(context, title, null);
        mImageView.setImageResource(imageId);
        mImageView.setVisibility(View.VISIBLE);

        // The wrapper calls the given listener at click time, so it must not be null by the time
        // the button is pressed.
        mRootView.findViewById(R.id.onboarding_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSignInButtonClickListener.onClick(view);
            }
        });
    }

    public OnboardingScene(Context context,
                           String title,
                           String description,
                           int imageId,
                           ImageView.ScaleType imageScaleType) {
        mIsVideoScene = false;
        init(context, title, description);
        mImageView.setImageResource(imageId);
        mImageView.setVisibility(View.VISIBLE);
        if (imageScaleType != null) {
            mImageView.setScaleType(imageScaleType);
        }
    }

    /**
     * Video page: only the preview image is shown here. The shared VideoView is attached later by
     * prepareToShowVideoView, because one VideoView can sit in only one scene at a time.
     */
    public OnboardingScene(Context context,
                           String title,
                           String description,
                           String videoPath,
                           int previewImageId,
                           VideoView videoView,
                           boolean showTapToEnableSoundButton) {
        // Set before init so the field is ready. mIsVideoScene guards every video method, which
        // return early on non-video pages.
        mVideoView = videoView;
        mIsVideoScene = true;
        init(context, title, description);
        mVideoViewContainer = mRootView.findViewById(R.id.video_view_container);
        mVideoPath = videoPath;

        mVideoImageView = mRootView.findViewById(R.id.onboarding_video_image_view);
        mVideoImageView.setImageResource(previewImageId);

        mTapToEnableSound = mRootView.findViewById(R.id.tap_to_enable_sound);
        mSoundTextView = mTapToEnableSound.findViewById(R.id.tap_to_enable_sound_text_view);
        mSoundIconView = mTapToEnableSound.findViewById(R.id.icon_sound);

        if (showTapToEnableSoundButton) {
            mTapToEnableSound.setVisibility(View.VISIBLE);
        } else {
            mTapToEnableSound.setVisibility(View.GONE);
        }
        mVideoImageView.setVisibility(View.VISIBLE);
    }


    /**
     * Shared setup for all constructors. A non-null description picks the generic layout and fills
     * its description view. A null description picks the sign-in layout and leaves
     * mDescriptionText null.
     */
    private void init(Context context,
                      String title,
                      String description) {

        if (description != null) {
            mRootView = (FrameLayout) LayoutInflater.from(context)
                    .inflate(R.layout.onboarding_generic_layout, null);
        } else {
            mRootView = (FrameLayout) LayoutInflater.from(context)
                    .inflate(R.layout.onboarding_sign_in_layout, null);
        }

        mTitleText = mRootView.findViewById(R.id.onboarding_title_text);
        if (description != null) {
            mDescriptionText = mRootView.findViewById(R.id.onboarding_description);
            mDescriptionText.setText(description);
        }
        mTitleText.setText(title);
        mImageView = mRootView.findViewById(R.id.onboarding_image_view);
        mYoutubePlayButton = mRootView.findViewById(R.id.onboarding_youtube_video_play_button);


        // Attaching the consuming touch listener to the root stops taps on empty parts of the page
        // from falling through to whatever lies behind it.
        mRootView.setOnTouchListener(mOnContainerTouchListener);
    }

    private View.OnTouchListener mOnContainerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Consume every touch event, so it couldn't be clicked and handle by view flipper's views.
            return true;
        }
    };

    /**
     * Toggles sound from the shared flag and reports the new state (true means sound on) to
     * analytics. It is attached only while the video is showing.
     */
    private View.OnClickListener mOnTapToEnableClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mIsMediaPlayerMuted) {
                unMuteVideoPlayer();
                GoogleAnalyticsUtil.trackOnboardingSoundChanged(view.getContext(), true);
            } else {
                muteVideoPlayer(true);
                GoogleAnalyticsUtil.trackOnboardingSoundChanged(view.getContext(), false);
            }
        }
    };

    /**
     * With updateViews false, only the player is silenced. The shared flag and the button label
     * keep the user's choice, so it can be restored the next time the video is prepared.
     */
    private void muteVideoPlayer(boolean updateViews) {
        if (!mIsVideoScene) return;

        if (updateViews) {
            mIsMediaPlayerMuted = true;
            mSoundTextView.setText(mRootView.getContext().getString(R.string.onboarding_button_enableSound));
            mSoundIconView.setImageResource(R.drawable.icon_volume_disabled);
        }
        // The player exists only after onPrepared and is cleared by resetVideoScene. An
        // IllegalStateException from setVolume is ignored, so muting never throws.
        if(mVideoMediaPlayer != null) {
            try {
                mVideoMediaPlayer.setVolume(0, 0);
            } catch (IllegalStateException e) {}
        }
    }

    /**
     * Turns sound on and records that in the shared flag, so every other video page prepared later
     * also starts with sound.
     */
    private void unMuteVideoPlayer() {
        if (!mIsVideoScene) return;

        mIsMediaPlayerMuted = false;
        mSoundTextView.setText(mRootView.getContext().getString(R.string.onboarding_button_disableSound));
        mSoundIconView.setImageResource(R.drawable.icon_volume_enabled);
        if(mVideoMediaPlayer != null) {
            mVideoMediaPlayer.setVolume(1f, 1f);
        }
    }

    /**
     * Call when the page leaves the screen. Order matters: the player is silenced while still
     * referenced, then the preview covers the view, playback pauses, and the player reference is
     * dropped so later mute calls skip it.
     */
    public void resetVideoScene() {
        if (mIsVideoScene) {
            muteVideoPlayer(false);
            showVideoPreviewImage();
            mVideoView.pause();
            mVideoMediaPlayer = null;
        }
    }

    public FrameLayout getRootView() {
        return mRootView;
    }

    public boolean isVideoScene() {
        return mIsVideoScene;
    }

    /**
     * If the video is not yet prepared, only the started flag is set. onPrepared then hides the
     * preview once it sees that flag.
     */
    public void startVideo() {
        if (mIsVideoScene) {
            if (mIsVideoPrepared) {
                mVideoImageView.setVisibility(View.GONE);
            }
            mIsVideoStarted = true;
        }
    }

    /**
     * Also detaches the sound toggle, so taps on it do nothing while only the preview is shown.
     */
    public void showVideoPreviewImage() {
        if (!mIsVideoScene) return;

        mVideoImageView.setVisibility(View.VISIBLE);
        mTapToEnableSound.setOnClickListener(null);
    }

    /**
     * Takes the shared VideoView into this page and starts loading. Both flags are reset first, so
     * a stale prepared state from an earlier showing cannot hide the preview too early.
     */
    public void prepareToShowVideoView() {
        if (!mIsVideoScene) return;

        mIsVideoStarted = false;
        mIsVideoPrepared = false;
        mVideoImageView.setVisibility(View.VISIBLE);

        // A View can have only one parent, so the VideoView is removed from whichever page held it
        // before. The old parent is assumed to be a FrameLayout, and all its children are cleared.
        if (mVideoView.getParent() != null) {
            ((FrameLayout) mVideoView.getParent()).removeAllViews();
        }
        mVideoViewContainer.addView(mVideoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        mVideoView.setVideoURI(Uri.parse(mVideoPath));
        // Loops the video by seeking back to 0 and restarting each time it ends.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mVideoView.seekTo(0);
                mVideoView.start();
            }
        });
        mVideoView.start();
        // Preparation finishes asynchronously. This is the first point where the MediaPlayer is
        // available, so the shared mute state is applied to it here.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mVideoMediaPlayer = mediaPlayer;
                if (mIsMediaPlayerMuted) {
                    muteVideoPlayer(true);
                } else {
                    unMuteVideoPlayer();
                }

                // We will hide image preview view only when both events are completed:
                // 1 - video preparation has been completed;
                // 2 - user already has navigated farther or has been returned to this screen.
                if (mIsVideoStarted) {
                    mVideoImageView.setVisibility(View.GONE);
                }
                mVideoView.setVisibility(View.VISIBLE);
                mIsVideoPrepared = true;
            }
        });

        // The sound toggle becomes active only now. showVideoPreviewImage removes it again.
        mTapToEnableSound.setOnClickListener(mOnTapToEnableClickListener);
    }
}
