package com.calrozo.data.dto;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One pad of a preset (an entry of its padsInfo).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Pad {
    public int id;
    /** Pads of one group above 0 stop each other; 0 is no group. */
    public int group;
    /** Above 0 the sound loops. */
    public int loop;
    /** 0 stops on release, 1 plays to the end, 2 toggles on each tap. */
    public int playFully;
    /** Sample file in the preset's folder, e.g. "1_03_Kick_Hard.wav". */
    public String filename;
    /** Ids of the pads whose sounds this one ducks. */
    public List<Integer> sidechain;

    /**
     * The context is unused; the stored name is returned as it is.
     */
    public String getFilename(final Context context) {
        return filename;
    }

    /**
     * False when the preset gave no sidechain list; ids are compared by value.
     */
    public boolean performSidechainFor(final int padId) {
        return sidechain != null && sidechain.contains(padId);
    }
}
