/*
 * Fragment that shows the fresh apps list. When its view is created, it loads the saved or bundled
 * config into an adapter and attaches it. It then starts a worker that downloads a newer config
 * and reloads that adapter. onDetach clears the adapter's activity and the view references and
 * recycles the worker.
 */
package com.calrozo.freshApps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.ui.R;

import java.util.ArrayList;

public class FreshAppsFragment extends Fragment {

	private FreshAppsWorker mFreshAppsWorker;
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Once the activity is cleared, later getView calls return blank rows.
		mFreshAppsAdapter.onDestroy();
		mBtnBack = null;
		mListView = null;
		mFreshAppsWorker.recycle();
	}

	private ImageButton mBtnBack;
	private ListView mListView;
	private FreshAppsAdapter mFreshAppsAdapter;
	private ArrayList<FreshApp> mDataSet;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fresh_apps, container, false);

		GoogleAnalyticsUtil.trackOpenPage(getActivity(), "Fresh Apps");
		
		mListView = view.findViewById(R.id.fresh_apps_list_view);
		
		// The cached or bundled list is shown at once; a finished download replaces it later.
		mDataSet = FreshAppsAdapter.loadJSONData(getActivity());
		mFreshAppsAdapter = new FreshAppsAdapter(getActivity(), mDataSet);
		mFreshAppsAdapter.setActivity(getActivity());
		mListView.setAdapter(mFreshAppsAdapter);
		
		mFreshAppsWorker = new FreshAppsWorker();
		// The worker holds the adapter so it can call reloadDataSet when the download completes.
		mFreshAppsWorker.updateFreshAppsConfig(getActivity(), mFreshAppsAdapter);
		
		return view;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
	}

	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
