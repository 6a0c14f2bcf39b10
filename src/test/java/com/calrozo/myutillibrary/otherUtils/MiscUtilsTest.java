/*
 * Checks that getHashMapStringForCurrentLocale picks the entry for the device language, which each
 * test sets through Robolectric qualifiers.
 */
package com.calrozo.myutillibrary.otherUtils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MiscUtilsTest {

    /**
     * The map has only en and ru keys, so a fr device finds no entry of its own and must get the
     * en one.
     */
    private static String lookUp() {
        HashMap<String, String> descriptions = new HashMap<>();
        descriptions.put("en", "Drums");
        descriptions.put("ru", "Барабаны");
        return MiscUtils.getHashMapStringForCurrentLocale(descriptions, RuntimeEnvironment.getApplication());
    }

    @Test
    @Config(qualifiers = "ru")
    public void deviceLanguageEntry() {
        assertEquals("Барабаны", lookUp());
    }

    @Test
    @Config(qualifiers = "fr")
    public void otherLanguageFallsBackToEnglish() {
        assertEquals("Drums", lookUp());
    }
}
