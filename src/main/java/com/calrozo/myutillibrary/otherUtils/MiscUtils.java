/*
 * Assorted helpers with no shared state. They cover level-based logging, a name lookup in a file
 * listing and a per-language pick from a string map. They also ask the package manager whether an
 * intent can be handled or a package is installed.
 */
package com.calrozo.myutillibrary.otherUtils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.calrozo.myutillibrary.System.MyLog;

import java.io.File;
import java.util.HashMap;

public class MiscUtils {

    public static void log(String message, boolean isError) {
        if (isError) {
            MyLog.e(message);
        } else {
            MyLog.d(message);
        }
    }

    /**
     * Whether one of the files (a listing, which may be null) has the given name.
     */
    public static boolean doesFileExist(File[] files, String fileName) {
        if (files == null) {
            return false;
        }
        for (File file : files) {
            if (file.getName().equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The entry for the device's language (map keyed by language code, e.g. "ru"), else the
     * English one.
     */
    public static String getHashMapStringForCurrentLocale(HashMap<String, String> map, Context context) {
        // Only the language part of the locale is used, so a British and a US English locale both
        // look up "en".
        String language = context.getResources().getConfiguration().locale.getLanguage();
        String value = map.get(language);
        // A missing language falls back to "en"; if that key is missing too, the result is null.
        return value != null ? value : map.get("en");
    }

    public static boolean isIntentCallable(Context context, Intent intent) {
        // Only activities that accept the default category count, which are the ones an implicit
        // startActivity can reach.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra package details; only whether the lookup succeeds matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
