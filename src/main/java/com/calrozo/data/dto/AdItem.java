package com.calrozo.data.dto;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One ad of the ads file: an image that opens a link.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdItem {
    public int id;
    public String image;
    public String link;
    public int orderBy;

    /**
     * The context is unused; the stored image value is returned as it is.
     */
    public String getImage(final Context context) {
        return image;
    }
}
