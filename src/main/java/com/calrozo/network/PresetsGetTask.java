package com.calrozo.network;

import android.content.Context;

import com.calrozo.ui.R;

/**
 * Fetches the presets config into the files dir; true when it changed.
 */
public class PresetsGetTask extends FileGetTask {

    public PresetsGetTask(Context context) {
        // The same file AssetInitializer seeds, so a differing fetch replaces the bundled copy.
        super(context, R.string.pref_presets_config_url, R.string.pref_presets_file_name);
    }
}
