/*
 * Checks and fills a preset's sample folder under the files dir. isPresetDownloaded requires a
 * regular file for every pad's sample name in files/<preset id>/. unzip writes a zip's file
 * entries flat into a target folder and is used both by the preset download and by the first-start
 * asset setup.
 */
package com.calrozo.network.presetsDownloadManager;

import android.content.Context;

import com.calrozo.data.dto.Pad;
import com.calrozo.data.dto.Preset;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A preset's samples live in files/<preset id>/, one file per pad.
 */
public class PresetFilesUtils {

    public static boolean isPresetDownloaded(Context context, Preset preset) {
        File presetDir = new File(context.getFilesDir(), String.valueOf(preset.id));
        // A preset with no pads counts as downloaded; a single missing or non-file sample makes it
        // not downloaded.
        for (Pad pad : preset.padsInfo) {
            if (!new File(presetDir, pad.getFilename(context)).isFile()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unpacks every file of the zip straight into targetDir (folders inside the zip are dropped)
     * and closes the stream.
     */
    public static void unzip(InputStream zipStream, File targetDir) throws IOException {
        // The result of mkdirs is not checked; a folder that cannot be made shows up as a
        // FileNotFoundException when the first file opens.
        targetDir.mkdirs();
        ZipInputStream in = new ZipInputStream(zipStream);
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Only the last path segment of the entry name is kept, so "kit/a.wav" lands as
                // targetDir/a.wav. Two entries with the same name in different folders overwrite
                // each other, and the later one wins.
                OutputStream out = new FileOutputStream(new File(targetDir, new File(entry.getName()).getName()));
                try {
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }
}
