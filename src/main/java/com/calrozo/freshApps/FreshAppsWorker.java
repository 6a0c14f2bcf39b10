/*
 * Downloads the remote config text and, on success, saves it to the activity's preferences with
 * the updated flag set, then reloads the adapter. recycle() recycles the current downloader.
 */
package com.calrozo.freshApps;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.calrozo.ui.R;

public class FreshAppsWorker {
	
	TextFileDownloader mDownloader;

	public void updateFreshAppsConfig(final Activity activity, final FreshAppsAdapter freshAppsAdapter) {
		String remoteURL = activity.getString(R.string.fresh_apps_config_file_url);
		
		mDownloader = new TextFileDownloader();
		mDownloader.recycle();
		
		mDownloader.downloadTextFile(new Runnable(){
			
			@Override
			public void run() {
				// Nothing is saved or reloaded while the activity is finishing.
				if (activity.isFinishing()) {
		    		return;
		    	}
		    	
				
		    	// A null string means no download result, so the previously saved config stays in
		    	// use.
		    	if (mDownloader.getDownloadedString() == null) {
		    		return;
		    	}
		    	
		    	SharedPreferences sPref = activity.getPreferences(Context.MODE_PRIVATE);
		    	SharedPreferences.Editor editor = sPref.edit();
		    	editor.putBoolean("fresh_apps_flag_has_updated_version", true);
		    	editor.putString("fresh_apps_config", mDownloader.getDownloadedString());
		    	// commit writes the config synchronously, so the reload below reads the new
		    	// string.
		    	editor.commit();
		    	
		    	freshAppsAdapter.reloadDataSet(activity);}} , remoteURL);
	}
	
	
	public void recycle() {
		if(mDownloader != null) {
			mDownloader.recycle();
		}
	}
}
