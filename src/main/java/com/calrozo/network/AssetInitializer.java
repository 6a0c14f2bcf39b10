package com.calrozo.network;

import android.content.Context;

import com.calrozo.network.presetsDownloadManager.PresetFilesUtils;
import com.calrozo.ui.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Puts the bundled content into the files dir on a first start: the ads config, preset 1's
 * samples for the device's rate (files/1/) and the presets config, so that they can be parsed
 * without a network.
 */
public class AssetInitializer {

    public static void init(Context context, boolean use48000) throws IOException {
        File presetsFile = new File(context.getFilesDir(), context.getString(R.string.pref_presets_file_name));
        // The presets config is written last, so a first start that failed midway is redone.
        if (presetsFile.exists()) {
            return;
        }
        copyAsset(context, context.getString(R.string.pref_ads_default_assets_file_name),
                new File(context.getFilesDir(), context.getString(R.string.pref_ads_file_name)));
        // use48000 picks the 48000 Hz pack, else 44100 Hz, e.g. presets/1_48000.zip into files/1/.
        PresetFilesUtils.unzip(context.getAssets().open("presets/1_" + (use48000 ? 48000 : 44100) + ".zip"),
                new File(context.getFilesDir(), "1"));
        // The asset and the local file share one name, pref_presets_file_name.
        copyAsset(context, context.getString(R.string.pref_presets_file_name), presetsFile);
    }

    private static void copyAsset(Context context, String assetName, File target) throws IOException {
        InputStream in = context.getAssets().open(assetName);
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read() gives -1 at the end of the asset; an existing target is overwritten.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
