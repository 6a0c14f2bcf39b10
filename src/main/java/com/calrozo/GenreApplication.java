/*
 * Sets up process-wide services at startup and holds the shared managers and repositories that
 * activities reach through getApplication(). onCreate configures push notifications, the ad and
 * analytics SDKs, the thread pool, image loading, fonts and device audio data. It then wires the
 * purchase and subscription repositories, loads the bundled and cached data files and starts
 * background refreshes. Last, it registers a listener that forwards an owned subscription to the
 * subscriptions repository. Subclasses supply the two logging hooks, and the ads and presets
 * managers stay null until initApplicationDataAndResources has run.
 */
package com.calrozo;

import android.app.Application;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Base64;

import androidx.multidex.MultiDex;

import com.applovin.sdk.AppLovinSdk;
import com.batch.android.Batch;
import com.batch.android.Config;
import com.batch.android.PushNotificationType;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.calrozo.data.DataProvider;
import com.calrozo.data.VideoProvider;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.System.MyThreadPool;
import com.calrozo.network.AssetInitializer;
import com.calrozo.network.PlaylistGetTask;
import com.calrozo.network.PresetsGetTask;
import com.calrozo.network.presetsDownloadManager.PresetsDownloadManager;
import com.calrozo.subscriptions.purchases.Purchase;
import com.calrozo.subscriptions.purchases.PurchasesRepository;
import com.calrozo.subscriptions.subscriptions.SubscriptionsApiConstants;
import com.calrozo.subscriptions.subscriptions.SubscriptionsRepository;
import com.calrozo.ui.R;
import com.calrozo.ui.view.AdsFlipper.AdsFlipperManager;
import com.calrozo.util.AudioUtils;
import com.calrozo.util.FontsOverride;
import com.calrozo.util.PreferenceUtil;
import com.yelp.android.webimageview.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

import org.json.JSONException;

/**
 * Abstract, so a concrete subclass must provide the crash-logging methods; the two repositories
 * are created with the object, while the ads and presets managers are only assigned during
 * onCreate.
 */
public abstract class GenreApplication extends Application {
    PurchasesRepository mPurchasesRepository = new PurchasesRepository();
    PresetsDownloadManager mPresetsDownloadManager;
    AdsFlipperManager mAdsFlipperManager;
    SubscriptionsRepository mSubscriptionsRepository = new SubscriptionsRepository();

    public abstract void crashlyticsLog(String message, boolean shouldLogToServer);

    public abstract void crashlyticsLogThrowable(String message);

    @Override
    public void onCreate() {
        super.onCreate();

        String key;

        // A boolean resource chooses between the debug and live Batch keys, so the build's
        // resource set decides which key push registration uses.
        if (getResources().getBoolean(R.bool.pref_batch_sdk_mode_debug)) {
            key = getResources().getString(R.string.pref_batch_sdk_key_debug);
        } else {
            key = getResources().getString(R.string.pref_batch_sdk_key_live);
        }

        Config batchConfig = new Config(key);

        Batch.setConfig(batchConfig);
        Batch.Push.setGCMSenderId(getString(R.string.pref_batch_sdk_gcm_sender_id));
        Batch.Push.setSmallIconResourceId(R.drawable.icon_push_small);
        Batch.Push.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.default_icon));
        // Either every notification type or none is enabled, following the stored preference; this
        // is set once per process start.
        Batch.Push.setNotificationsType(
                PreferenceUtil.isNotifyEnabled(this)
                        ? EnumSet.allOf(PushNotificationType.class)
                        : EnumSet.noneOf(PushNotificationType.class)
        );

        MyThreadPool.init();



        AppLovinSdk.initializeSdk(this);


        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this, getString(R.string.pref_facebook_app_id));

        // Initialize Google Analytics
        GoogleAnalyticsUtil.GOOGLE_ANALYTICS_ID = getString(R.string.pref_google_analytics_tracking_id);

        ImageLoader.initialize(getApplicationContext(), new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                //Ignore
            }
        });

        // Each of the five typeface family names is pointed at the same bundled regular font file,
        // so bold and serif requests render with it too.
        FontsOverride.setDefaultFont(this, "DEFAULT", "fonts/roboto_regular.ttf");
        FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/roboto_regular.ttf");
        FontsOverride.setDefaultFont(this, "SANS_SERIF", "fonts/roboto_regular.ttf");
        FontsOverride.setDefaultFont(this, "DEFAULT_BOLD", "fonts/roboto_regular.ttf");
        FontsOverride.setDefaultFont(this, "SERIF", "fonts/roboto_regular.ttf");

        // Keeps a Typeface built from that same asset in FontsOverride.DEFAULT.
        FontsOverride.DEFAULT = Typeface.createFromAsset(getAssets(), "fonts/roboto_regular.ttf");

        // Called ahead of initApplicationDataAndResources, which reads
        // AudioUtils.AUDIO_SAMPLE_RATE when initialising assets.
        AudioUtils.initDeviceAudioData(this);

        // The token constant is filled by Base64-decoding its encoded field with default flags,
        // before the repository gets its app reference and before syncActivePurchase can lead to
        // syncSubscription.
        SubscriptionsApiConstants.SECRET_SERVER_TOKEN = new String(Base64.decode(SubscriptionsApiConstants.SECRET_SERVER_TOKEN_ENCRYPTED, Base64.DEFAULT));
        mSubscriptionsRepository.mApp = this;

        // The remove-ads item id from resources is handed to the purchases repository together
        // with this application.
        mPurchasesRepository.initInstance(this, getResources().getString(R.string.pref_item_remove_ads));

        initApplicationDataAndResources();

        // Registered last, once both repositories are set up and the data files are parsed.
        syncActivePurchase();
    }

    public PurchasesRepository getPurchasesRepository() {
        return mPurchasesRepository;
    }

    /**
     * Parses local data synchronously, then starts two asynchronous refreshes and builds the ads
     * and presets managers. Each parse has its own try block, so an IOException in one file only
     * prints a stack trace and the following steps still run.
     */
    private void initApplicationDataAndResources() {
        try {
            // The flag is true only when the sample rate is exactly 48000; any other rate, for
            // example 44100, passes false.
            AssetInitializer.init(this, AudioUtils.AUDIO_SAMPLE_RATE == 48000);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            DataProvider.parsePresetsFile(this, getString(R.string.pref_presets_file_name), true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            DataProvider.parseAdsFile(this, getString(R.string.pref_ads_file_name));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // When the download reports a change, onPostExecute parses the presets file again so
        // DataProvider reflects the new content; if nothing changed, the data parsed above stays
        // in use.
        PresetsGetTask presetsGetTask = new PresetsGetTask(this){
            @Override
            protected void onPostExecute(Boolean anythingChanged) {
                super.onPostExecute(anythingChanged);
                if (anythingChanged) {
                    try {
                        DataProvider.parsePresetsFile(GenreApplication.this, GenreApplication.this.getString(R.string.pref_presets_file_name), true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        presetsGetTask.execute();

        // Same pattern for the video feed, except that parseVideosFile can also throw
        // JSONException, which is caught and printed too.
        PlaylistGetTask playlistGetTask = new PlaylistGetTask(this){
            @Override
            protected void onPostExecute(Boolean anythingChanged) {
                super.onPostExecute(anythingChanged);
                if (anythingChanged) {
                    try {
                        VideoProvider.parseVideosFile(GenreApplication.this, GenreApplication.this.getString(R.string.pref_videofeed_file_name), true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        playlistGetTask.execute();


        // Given the bundled default assets file name and the absolute path of the ads file under
        // the app's files directory, the same file name parseAdsFile read above.
        mAdsFlipperManager = new AdsFlipperManager(getString(R.string.pref_ads_default_assets_file_name), new File(getFilesDir(), getString(R.string.pref_ads_file_name)).getAbsolutePath());
        mAdsFlipperManager.updateAdsConfig(this, getString(R.string.pref_ads_path));

        mPresetsDownloadManager = new PresetsDownloadManager(this);
    }

    public AdsFlipperManager getAdsFlipperManager() {
        return mAdsFlipperManager;
    }

    public PresetsDownloadManager getPresetsDownloadManager() {
        return mPresetsDownloadManager;
    }

    public SubscriptionsRepository getSubscriptionsRepository() {
        return mSubscriptionsRepository;
    }

    /**
     * Adds a listener instead of checking once, so a sync happens whenever the repository reports
     * state 0 while loaded and an owned subscription exists. Each such report triggers another
     * syncSubscription call, and each call of this method adds another listener.
     */
    public void syncActivePurchase(){
        mPurchasesRepository.addOnStateChangedListener(state -> {
            if(state == 0 && mPurchasesRepository.isLoaded()){
                Purchase activeSubscription = mPurchasesRepository.getOwnedSubscriptionPurchase();
                if(activeSubscription != null){
                    mSubscriptionsRepository.syncSubscription(activeSubscription);
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs right after the base context is attached and before onCreate, so classes in
        // secondary dex files are available when onCreate initialises the SDKs.
        MultiDex.install(this);
    }
}
