package com.calrozo.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Replaces the system's static typefaces with an asset font, so every view that uses them shows it.
 */
public class FontsOverride {
    /** The app's regular font, for views that set it themselves. */
    public static Typeface DEFAULT;

    /**
     * @param staticTypefaceFieldName name of a static Typeface field of Typeface, e.g. "DEFAULT"
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        // The asset is loaded before the try, so only reflection failures are caught and logged.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        try {
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            // The Typeface fields are static final, so they can only be written after
            // setAccessible.
            field.setAccessible(true);
            // The target is null because the field is static; later reads of it return the asset
            // font.
            field.set(null, typeface);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.w("DP24", "Can't replace Typeface." + staticTypefaceFieldName + ": " + e);
        }
    }
}
