/*
 * Checks that favourite preset ids survive a reload: after adding ids 3 and 5 and removing 3, a
 * fresh initFavouritePresetsList must still report 5 as a favourite and 3 as not.
 */
package com.calrozo.managers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavouritePresetsManagerTest {

    @Test
    public void favouritesKeptAcrossReload() {
        Context context = RuntimeEnvironment.getApplication();
        FavouritePresetsManager.initFavouritePresetsList(context);
        FavouritePresetsManager.addPresetToFavourites(context, "3");
        FavouritePresetsManager.addPresetToFavourites(context, "5");
        FavouritePresetsManager.removePresetFromFavourites(context, "3");

        // Loads the list again as a new start would, so the asserts check what the adds and the
        // remove left behind.
        FavouritePresetsManager.initFavouritePresetsList(context);

        assertTrue(FavouritePresetsManager.isPresetFavourite("5"));
        assertFalse(FavouritePresetsManager.isPresetFavourite("3"));
    }
}
