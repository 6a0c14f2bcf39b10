/*
 * Loads ad and preset lists from JSON files in the app's files directory with Jackson and caches
 * each in a static field. Later calls return the cached list unless forceParse is true. Each
 * freshly parsed list has its images preloaded and is sorted by orderBy, highest first. Preset
 * parsing also keeps the file's raw text for getPresetConfigRawString. The getters return null
 * until the matching parse has run.
 */
package com.calrozo.data;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calrozo.data.dto.AdItem;
import com.calrozo.data.dto.Preset;
import com.yelp.android.webimageview.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DataProvider {
	private static List<Preset> presetsList;
	private static List<AdItem> adsList;
	private static String presetConfigRawString;
	
	public static List<AdItem> getAds() {
		return adsList;
	}
	
	public static List<AdItem> parseAdsFile(final Context context, final String fileName) throws IOException {
		return parseAdsFile(context, fileName, false);
	}
	
	
	public static List<AdItem> parseAdsFile(final Context context, final String fileName, final boolean forceParse) throws IOException {
		// A cached list is returned as is, so the file is read only on the first call or when
		// forcing.
		if (adsList != null && !forceParse) {
			return adsList;
		}

		// If the file cannot be opened, an IOException is thrown and the previous cached list
		// stays.
		InputStream inputStream = new FileInputStream(new File(context.getFilesDir(), fileName));
		adsList = new ArrayList<>(new ObjectMapper().readValue(inputStream, new TypeReference<List<AdItem>>() {}));
		for (AdItem adItem : adsList) {
			ImageLoader.preload(adItem.getImage(context));
		}
		// second minus first sorts in descending order: entries with orderBy 5 and 2 compare as 2
		// - 5 = -3, so 5 comes first.
		Collections.sort(adsList, new Comparator<AdItem>() {
			@Override
			public int compare(AdItem first, AdItem second) {
				return second.orderBy - first.orderBy;
			}
		});

		return adsList;
	}
	
	
	public static List<Preset> getPresets() {
		return presetsList;
	}
	
	public static List<Preset> parsePresetsFile(final Context context, final String fileName) throws IOException {
		return parsePresetsFile(context, fileName, false);
	}
	
	public static List<Preset> parsePresetsFile(final Context context, final String fileName, final boolean forceParse) throws IOException {
		if(presetsList != null && !forceParse) {
			return presetsList;
		}
		InputStream inputStream = new FileInputStream(new File(context.getFilesDir(), fileName));
		presetsList = new ArrayList<>(new ObjectMapper().readValue(inputStream, new TypeReference<List<Preset>>() {}));		
		for (Preset preset : presetsList) {
			ImageLoader.preload(preset.image);
		}
		Collections.sort(presetsList, new Comparator<Preset>() {
			@Override
			public int compare(Preset first, Preset second) {
				return second.orderBy - first.orderBy;
			}
		});
		// The same file is read a second time to keep its raw text.
		storePresetConfigString(context, fileName);
		return presetsList;
	}
	
	private static void storePresetConfigString(final Context context, final String fileName) throws IOException {
		File file = new File(context.getFilesDir(), fileName);
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line = reader.readLine();
		StringBuilder builder = new StringBuilder();
		// readLine drops line terminators, so the stored string is all the lines joined with no
		// newlines.
		while (line != null) {
			builder.append(line);
			line = reader.readLine();
		}
		reader.close();
		
		presetConfigRawString = builder.toString();
	}
	
	/**
	 * Returns null before presets are parsed; when no id matches, returns the first preset of the
	 * sorted list.
	 */
	public static Preset getPresetById(int presetId) {
		if(presetsList == null) {
			return null;
		}
		
		for (Preset preset : presetsList) {
			if(preset.id == presetId) {
				return preset;
			}
		}
		
		return presetsList.get(0);
	}
	
	public static String getPresetConfigRawString() {
		return presetConfigRawString;
	}
}
