package com.calrozo.ui.view.AdsFlipper;

import com.calrozo.data.dto.AdItem;

/**
 * One ad of the ads config, as the flipper shows it: its image and the link a tap opens.
 */
public class AdsFlipperAd extends AdItem {
}
