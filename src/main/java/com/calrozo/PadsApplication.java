/*
 * Starts the app and routes its crash-log hooks. The sound player and both ad unit ids are set up
 * before the base Application start, and mediation ads after it. Both crash-log hooks write to
 * MyLog, either as an error or as debug output.
 */
package com.calrozo;

import com.calrozo.myutillibrary.System.MyLog;
import com.calrozo.sound.SoundPlayer;
import com.calrozo.ui.R;
import com.calrozo.ui.menuFragments.padsFragment.PadsFragment;
import com.calrozo.util.AdBannerUtil;
import com.calrozo.util.GoogleMediationAdsUtils;

/**
 * The app's Application; crash logs go to MyLog.
 */
public class PadsApplication extends GenreApplication {

    @Override
    public void onCreate() {
        SoundPlayer.init(this);
        AdBannerUtil.ADMOB_UNIT_ID = getString(R.string.pref_admob_unit_id);
        PadsFragment.GOOGLE_MEDIATION_SPONSORED_UNIT_ID = getString(R.string.pref_mediation_sponsored_unit_id);
        // Runs after the static ad unit ids are filled in, so anything the base start reads from
        // them finds them set.
        super.onCreate();
        GoogleMediationAdsUtils.init(this);
    }

    @Override
    public void crashlyticsLog(String message, boolean shouldLogToServer) {
        // Only messages flagged for the server are logged as errors; the rest go out as debug
        // lines.
        if (shouldLogToServer) {
            MyLog.e(message);
        } else {
            MyLog.d(message);
        }
    }

    @Override
    public void crashlyticsLogThrowable(String message) {
        MyLog.e(message);
    }
}
