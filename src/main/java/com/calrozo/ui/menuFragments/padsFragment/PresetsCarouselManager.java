package com.calrozo.ui.menuFragments.padsFragment;

import android.content.Context;

import com.calrozo.data.DataProvider;
import com.calrozo.data.dto.Preset;
import com.calrozo.util.PreferenceUtil;

import java.util.List;

/**
 * Steps through DataProvider's presets list from the current preset, wrapping round at both ends.
 */
public class PresetsCarouselManager {

    public static Preset getNextPreset(Context context) {
        return getPresetAround(context, 1);
    }

    public static Preset getPrevPreset(Context context) {
        return getPresetAround(context, -1);
    }

    private static Preset getPresetAround(Context context, int step) {
        List<Preset> presets = DataProvider.getPresets();
        // Null when no presets are loaded; callers must handle that.
        if (presets == null || presets.isEmpty()) {
            return null;
        }
        int currentId = PreferenceUtil.getCurrentPresetId(context);
        // An unknown current id counts as the first preset, as DataProvider.getPresetById does.
        int index = 0;
        for (int i = 0; i < presets.size(); i++) {
            if (presets.get(i).id == currentId) {
                index = i;
                break;
            }
        }
        // Adding the size keeps the index non-negative. At index 0 with step -1 and 5 presets, (0
        // - 1 + 5) % 5 = 4, the last preset. This holds for step >= -size.
        return presets.get((index + step + presets.size()) % presets.size());
    }
}
