/*
 * Jackson-mapped preset description in which unknown JSON keys are ignored; the helpers choose a
 * path by sample rate and a description by locale, and turn 0/1 flags into booleans.
 */
package com.calrozo.data.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Locale;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Preset {

	
	public Integer id;
	public String name;
	public String description_ru;
	public String description_en;
	public Integer version;
	public String path44100;
	public String path48000;
	public Integer orderBy;
	public String image;
	public String releaseDate;
	public String audioPreview;
	public String videoPreview;
	public RequiredApp requiredApp;
	public List<Pad> padsInfo;
	public String createdBy;
	
	public int sidechainLevel;
	public int sidechainAttack;
	public int sidechainRelease;

	/**
	 * A default of 0 means an absent key reads as false.
	 */
	public Integer isSponsored = 0;
	public Integer isPremium = 0;

	public String getPath(final int sampleRate) {
		// Any rate other than 48000, for example 22050, gets the 44100 path.
		if (sampleRate == 48000) {
			return path48000;
		}
		return path44100;
	}
	
	public String getDescription() {
		String deviceLanguage = Locale.getDefault().toString();
		// The default locale string, such as "ru_RU", is checked by substring, so any locale
		// string containing "ru" selects the Russian text.
		if(deviceLanguage.contains("ru")) {
			return description_ru;
		} 
		
		return description_en;
	}

	public boolean isSponsored() {
		return isSponsored == 1;
	}

	public boolean isPremium() {
		return isPremium == 1;
	}

	public boolean shouldShowSponsoredAd() {
		return isSponsored();
	}

	/**
	 * A null or empty string counts as no preview.
	 */
	public boolean hasVideoPreview() {
		return videoPreview != null && !videoPreview.isEmpty();
	}

	public boolean hasAudioPreview() {
		return audioPreview != null && !audioPreview.isEmpty();
	}
}
