package com.calrozo.myutillibrary.otherUtils;

import android.content.Context;
import android.widget.Toast;

public class ToastFactory {

    /**
     * A toast of the text, for the caller to show.
     */
    public static Toast makeText(Context context, CharSequence text, int duration) {
        // Nothing is shown here; duration is Toast.LENGTH_SHORT or LENGTH_LONG.
        return Toast.makeText(context, text, duration);
    }
}
