/*
 * Adapter for the list of other apps, built from a JSON config. It prefers the copy saved in
 * preferences after a download and falls back to a bundled asset. Parsing drops apps whose package
 * is already installed, then orders the rest by ascending orderBy. Rows are filled only after
 * setActivity has supplied an activity. Clicking a row launches the app by the package name taken
 * from its link, or otherwise opens the link with a view intent.
 */
package com.calrozo.freshApps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calrozo.myutillibrary.Files.FileUtils;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.ui.R;
import com.yelp.android.webimageview.WebImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreshAppsAdapter extends ArrayAdapter<FreshApp>  {
	
	private Activity mActivity;
	/**
	 * Only ever false here, so description and price are always filled.
	 */
	private boolean mIsMenuVersion = false;
	
	public FreshAppsAdapter(Context context, List<FreshApp> drumMachinesList) {
		super(context, 0, drumMachinesList);
	}
	
	
	public void onDestroy() {
		mActivity = null;
	}

	
	public void setActivity(Activity activity) {
		this.mActivity = activity;
		notifyDataSetChanged();
	}
	
	
	public static ArrayList<FreshApp> loadJSONData(final Activity activity) {
		// getPreferences is per activity, so a saved config is seen only when FreshAppsWorker
		// stored it through the same activity.
		SharedPreferences sPref = activity.getPreferences(Context.MODE_PRIVATE);
		boolean hasUpdatedVersion = sPref.getBoolean("fresh_apps_flag_has_updated_version", false);
		String jsonConfigString = sPref.getString("fresh_apps_config", "");
		
		// The saved config is used only when the flag is set and the string is non-empty.
		if (hasUpdatedVersion && !jsonConfigString.equals("") ) {
			return loadDataSet(activity, jsonConfigString);
		} else {
			return loadDataSet(activity, FileUtils.readFileFromAssets(activity, "FreshApps/android.drumpads24.other_apps_config_v1.txt"));
		}
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
	    // A recycled row is reused; a row is inflated only when none is given.
	    if (convertView == null)
	    {
	        convertView = LayoutInflater.from(getContext()).inflate(R.layout.fresh_apps_list_item, parent, false);
	    }
	    
	    // Do nothing if activity wasn't created yet
	    if (mActivity == null) {
	    	return convertView;
	    }
	    
	    final FreshApp itemData = getItem(position);
	    
	    WebImageView icon = convertView.findViewById(R.id.fresh_apps_icon);
	    icon.setImageUrl(itemData.imageUrl);
	    
	    TextView textTitle = convertView.findViewById(R.id.fresh_apps_list_item_title_text);
	    textTitle.setText(itemData.name);
	    
	    if (!mIsMenuVersion) {
	    	TextView textDescr = convertView.findViewById(R.id.fresh_apps_list_item_description_text);
	    	textDescr.setText(MiscUtils.getHashMapStringForCurrentLocale(itemData.descriptionMap, mActivity));
	    	
	    	TextView textPrice = convertView.findViewById(R.id.fresh_apps_list_item_price);
	    	textPrice.setText(itemData.price);
	    }

	    View clickableListItem = convertView.findViewById(R.id.fresh_apps_clickable_list_item);
	    
	    clickableListItem.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The package name is the text after the first "=", cut at any "&":
				// "...?id=com.example.app&hl=en" gives "com.example.app". With no "=", indexOf
				// returns -1, so the whole link is used.
				String androidAppPackageName = itemData.link.substring(itemData.link.indexOf("=") + 1, itemData.link.length());
				int paramsStart = androidAppPackageName.indexOf("&");
				if (paramsStart >= 0) {
					androidAppPackageName = androidAppPackageName.substring(0, paramsStart);
				}
				
				Intent launchIntent = mActivity.getPackageManager().getLaunchIntentForPackage(androidAppPackageName);
				if ( launchIntent == null) {
					 startGooglePlayIntent(itemData.link);
				} else {
					// A launch intent that cannot be resolved falls back to the store link, the
					// same as a missing one.
					if (MiscUtils.isIntentCallable(mActivity, launchIntent)) {
						mActivity.startActivity(launchIntent);
					} else {
						// Handle case when intent run to package but not successful
						startGooglePlayIntent(itemData.link);
					}
				}
			}});
	    
	    return convertView;	    
	}
	
	
	private void startGooglePlayIntent(String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		mActivity.startActivity(intent);
	}
	
	
	/**
	 * Returns an empty list when the JSON is malformed or a required key is missing.
	 */
	private static ArrayList<FreshApp> loadDataSet(final Activity activity, final String jsonConfigString) {
		// Every key listed is required, so a missing key throws JSONException and the whole list
		// is dropped.
		ArrayList<FreshApp> dataSet = null;
	    
		try {
			JSONArray jsonApps = new JSONArray(jsonConfigString);
			dataSet = new ArrayList<>();
			for(int i = 0; i < jsonApps.length(); i++) {
				JSONObject jsonApp = jsonApps.getJSONObject(i);
				FreshApp freshApp = new FreshApp();
				freshApp.id = jsonApp.getInt("id");
				freshApp.imageNameLocal = jsonApp.getString("imageNameLocal");
				freshApp.imageUrl = jsonApp.getString("imageUrl");
				freshApp.link = jsonApp.getString("link");
				freshApp.name = jsonApp.getString("name");
				freshApp.orderBy = jsonApp.getInt("orderBy");
				freshApp.descriptionMap = getDescriptionMap(jsonApp.getJSONObject("descr"));
				freshApp.price = jsonApp.getString("price");
				freshApp.androidAppId = jsonApp.getString("androidAppId");
				// Apps whose androidAppId is installed on the device are left out.
				if (!MiscUtils.isPackageInstalled(activity, freshApp.androidAppId)) {
					dataSet.add(freshApp);
				}
			}
			return sortDataSetByOrderBy(dataSet);
		} catch (JSONException e) {
			MiscUtils.log("Exception: " + e.getMessage(), true);
			e.printStackTrace();
		}
		// Reached only when JSONException was thrown.
		return new ArrayList<>();
	}
	
	
	/**
	 * Copies every key of the "descr" object together with its value read through getString.
	 */
	private static HashMap<String, String> getDescriptionMap(JSONObject jsonDescription) throws JSONException {
		HashMap<String, String> descriptionMap = new HashMap<>();
		for(Iterator<String> iter = jsonDescription.keys(); iter.hasNext();) {
		    String key = iter.next();
		    descriptionMap.put(key, jsonDescription.getString(key));
		}
		
		return descriptionMap;
	}
	
	
	/**
	 * Selection sort by ascending orderBy; entries with equal orderBy keep their order. Entries with
	 * orderBy -1 or lower are skipped and replaced by the entry at index 0. Example: orderBy 3,1,2
	 * gives 1,2,3.
	 */
	private static ArrayList<FreshApp> sortDataSetByOrderBy(final ArrayList<FreshApp> unsortedDataSet) {
		// previousOrderBy and previousIndex hold the last pick, so ties come out in index order.
		// For orderBy 2,1,2 the picks are index 1 (value 1), then index 0 (value 2), then index 2
		// (value 2, a tie with a larger index).
		ArrayList<FreshApp> result = new ArrayList<>();
		int nextIndex, previousOrderBy, previousIndex;
		previousOrderBy = -1;
		previousIndex = Integer.MAX_VALUE;
		
		
		for(int i = 0; i < unsortedDataSet.size(); i++) {
			
			int minimalOrderBy = Integer.MAX_VALUE;
			nextIndex = 0;
			for(int j = 0; j < unsortedDataSet.size(); j++) {
				int orderBy = unsortedDataSet.get(j).orderBy;
				// A candidate must be a new minimum and come after the last pick, by a larger
				// orderBy or by the same orderBy at a later index.
				if(orderBy < minimalOrderBy && (orderBy > previousOrderBy || orderBy == previousOrderBy && j > previousIndex)) {
					minimalOrderBy = orderBy;
					nextIndex = j;
				}
			}
			
			previousOrderBy = minimalOrderBy;
			previousIndex = nextIndex;
			result.add(unsortedDataSet.get(nextIndex));
		}
		return result;
	}
	
	
	/**
	 * Replaces the adapter's contents with a fresh load and then redraws.
	 */
	public void reloadDataSet(final Activity activity) {
		ArrayList<FreshApp> dataSet = loadJSONData(activity);
		clear();
		addAll(dataSet);
		notifyDataSetChanged();
	}
}
