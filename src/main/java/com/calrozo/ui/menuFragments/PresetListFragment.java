/*
 * Shows the preset catalogue as a grid, filtered by a tab into all, downloaded or favourite
 * presets, with an ads strip handed to the adapter. onCreateView builds the adapter, and onResume,
 * onPause and onDestroy then call into it, so it must exist first. Each tab change, resume,
 * favourite removal, file deletion or finished network refresh rebuilds the filtered list from
 * DataProvider and pushes it to the same adapter. Swipe refresh is allowed only while the list is
 * at its top and the ads strip is not being dragged; the scroll listener and the strip's touch
 * listener share a flag to arrange this. Tapping a preset opens the preview activity; its more
 * button opens a popup to preview, toggle favourite or delete downloaded files.
 */
package com.calrozo.ui.menuFragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.calrozo.GenreApplication;
import com.calrozo.activity.PadsActivity;
import com.calrozo.activity.PresetPreviewActivity;
import com.calrozo.adapter.PresetsAdapter;
import com.calrozo.data.DataProvider;
import com.calrozo.data.dto.Preset;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.managers.FavouritePresetsManager;
import com.calrozo.myutillibrary.Files.FileUtils;
import com.calrozo.network.PresetsGetTask;
import com.calrozo.network.presetsDownloadManager.PresetFilesUtils;
import com.calrozo.ui.R;
import com.calrozo.ui.view.AdsFlipper.AdsFlipperAd;
import com.calrozo.ui.view.AdsFlipper.AdsFlipperManager;
import com.calrozo.ui.view.AdsFlipper.AdsFlipperView;
import com.calrozo.util.PreferenceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public class PresetListFragment extends TabBarNavigationFragment {

    public static final String PRESET_LIST_FRAGMENT_TAG = "PRESET_LIST_FRAGMENT_TAG";
    /**
     * One card per row unless the ldp_user_2_columns_cards resource is true, which gives two.
     */
    private static final int SPAN_COUNT_PHONE = 1;
    private static final int SPAN_COUNT_TABLET = 2;

    /**
     * These values equal the tab positions of the type selector, because the tab listener stores
     * tab.getPosition() directly as the preset type, so the tab order must match.
     */
    private static final int PRESET_TYPE_ALL = 0;
    private static final int PRESET_TYPE_DOWNLOADED = 1;
    private static final int PRESET_TYPE_FAVORITES = 2;

    RecyclerView mRecyclerView;

    Toolbar mToolbar;

    TabLayout mPresetTypeSelector;

    SwipeRefreshLayout mSwipeRefreshLayout;

    View mFavoritesEmptyState;

    GridLayoutManager mGridLayoutManager;

    PresetsAdapter mPresetsAdapter;

    /**
     * True while a PresetsGetTask is running; it drives the spinner and lets onResume show it
     * again after the fragment comes back.
     */
    boolean mIsRefreshingPresetsList = false;
    /**
     * Cleared while the user drags the ads strip, so the scroll listener keeps swipe refresh off
     * during the drag and turns it back on at the top of the list once the drag ends.
     */
    boolean mAllowSwipeRefreshFlipper = true;

    AdsFlipperView mAdsFlipperView;
    AdsFlipperManager mAdsFlipperManager;

    /**
     * Starts on the all tab; read by every list rebuild and by the favourites empty-state check.
     */
    int mPresetType = PRESET_TYPE_ALL;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_preset_list, null);

        GoogleAnalyticsUtil.trackOpenPage(getActivity(), "Menu");

        // Assumes the application object is a GenreApplication, which holds the shared ads
        // manager.
        mAdsFlipperManager = ((GenreApplication)getActivity().getApplication()).getAdsFlipperManager();

        mRecyclerView = root.findViewById(R.id.presets_list_recycler_view);
        mToolbar = root.findViewById(R.id.presets_list_toolbar);
        mPresetTypeSelector = root.findViewById(R.id.presets_list_type_selector);
        mSwipeRefreshLayout = root.findViewById(R.id.presets_list_swipe_refresh_layout);
        mFavoritesEmptyState = root.findViewById(R.id.presets_list_favorites_empty_state);

        // Made in code rather than inflated, and passed to the adapter, which places it in the
        // list.
        mAdsFlipperView = new AdsFlipperView(getContext());

        mSwipeRefreshLayout.setOnRefreshListener(() -> refreshPresetsList());

        int gridSpanCount;

        if (getResources().getBoolean(R.bool.ldp_user_2_columns_cards)) {
            gridSpanCount = SPAN_COUNT_TABLET;
        } else {
            gridSpanCount = SPAN_COUNT_PHONE;
        }

        mGridLayoutManager = new GridLayoutManager(getContext(), gridSpanCount);
        mRecyclerView.setLayoutManager(mGridLayoutManager);

        // Must run before onResume, which calls methods on mPresetsAdapter and relies on it
        // already existing. A view made again for the same fragment gets a new adapter, which
        // holds the new ads strip.
        mPresetsAdapter = null;
        updatePresetsList();

        setupSwipeRefreshLayout();

        // Shows the ads strip at once from the cached config, or hides it if that config is null;
        // later config changes arrive through the listener set in onResume.
        updateAdsFlipper(mAdsFlipperManager.getAdsConfig(getContext()));

        mPresetTypeSelector.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switches the filter and rebuilds the list in the existing adapter.
                mPresetType = tab.getPosition();
                updatePresetsList();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Claims horizontal drags on the ads strip so the parent list and the swipe refresh layout
        // do not steal them. Swipe refresh is turned off on down and move; on up or cancel only the
        // flag is cleared, and refresh comes back on the next scroll at the top of the list.
        mAdsFlipperView.setHorizontalRecyclerViewTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        mSwipeRefreshLayout.setEnabled(false);
                        mAllowSwipeRefreshFlipper = false;
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Allow the parent to intercept touch events again.
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        mAllowSwipeRefreshFlipper = true;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        mSwipeRefreshLayout.setEnabled(false);
                        mAllowSwipeRefreshFlipper = false;
                        break;
                }

                // Handle RecyclerView touch events.
                view.onTouchEvent(event);
                // Returning true consumes the event after forwarding it to the strip's own list,
                // so nothing behind the strip reacts to it.
                return true;
            }
        });

        return root;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Puts the spinner back if a refresh is still running.
        updatePresetsListRefreshingState();

        // Rebuilds the list so downloads and favourite changes made elsewhere, such as in the
        // preview screen, show up on return.
        updatePresetsList();

        // Config updates are listened to only while resumed; onPause removes the listener.
        mAdsFlipperManager.setOnAdsFlipperConfigUpdateListener((adsFlipperConfig) -> updateAdsFlipper(adsFlipperConfig));

        mPresetsAdapter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mAdsFlipperManager.setOnAdsFlipperConfigUpdateListener(null);
        mPresetsAdapter.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresetsAdapter.onDestroy();
    }

    /**
     * A null ads array hides the strip; otherwise it is shown and given the activity and the ads.
     */
    private void updateAdsFlipper(AdsFlipperAd[] ads) {
        if (ads == null) {
            mAdsFlipperView.setVisibility(View.GONE);
        } else {
            mAdsFlipperView.setVisibility(View.VISIBLE);
            mAdsFlipperView.setActivity(getActivity());
            mAdsFlipperView.setAds(ads);
        }
    }

    /**
     * The first call after the view is made creates and attaches the adapter; later calls only
     * swap its data set.
     */
    private void updatePresetsList() {
        if (mPresetsAdapter == null) {
            createPresetsAdapter();
            mRecyclerView.setAdapter(mPresetsAdapter);
        } else {
            updatePresetsAdapter();
        }
    }

    private void createPresetsAdapter() {
        List<Preset> presetsList = getPresetsListByType(getActivity(), mPresetType);
        handleFavoritesEmptyState(presetsList);
        mPresetsAdapter = new PresetsAdapter(getActivity(), presetsList, mAdsFlipperView, mOnPresetListItemClickListener, mOnPresetListItemMoreButtonClickListener);
    }

    private void updatePresetsAdapter() {
        List<Preset> presetsList = getPresetsListByType(getActivity(), mPresetType);
        handleFavoritesEmptyState(presetsList);
        mPresetsAdapter.setDataSet(presetsList);
    }

    /**
     * Only the favourites tab has an empty state; an empty downloaded tab still shows the list
     * view with no items.
     */
    private void handleFavoritesEmptyState(List<Preset> presetsList) {

        if (mPresetType == PRESET_TYPE_FAVORITES && (presetsList.size() == 0)) {
            mRecyclerView.setVisibility(View.GONE);
            mFavoritesEmptyState.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mFavoritesEmptyState.setVisibility(View.GONE);
        }
    }

    /** Click listeners */

    private PresetsAdapter.OnPresetListItemClickListener mOnPresetListItemClickListener = (preset) -> handlePresetListItemClick(preset);

    /**
     * Both listeners are passed to the adapter when it is created.
     */
    private PresetsAdapter.OnPresetListItemMoreButtonClickListener mOnPresetListItemMoreButtonClickListener =
            (view, preset) -> handlePresetsListItemButtonMoreClick(view, preset);

    /**
     * Marks the preset as used before opening its preview.
     */
    private void handlePresetListItemClick(final Preset preset) {
        PreferenceUtil.setPresetUsed(getActivity(), preset.id);
        navigateToPreviewScreen(preset);
    }

    /**
     * Builds a two- or three-item popup. Deletion is offered only when the files are on disk and
     * the preset is neither the one currently loaded nor id 1. Example: a downloaded preset with
     * id 5 that is not current gives preview, favourite toggle and delete; the same preset while
     * it is loaded gives only the first two.
     */
    private void handlePresetsListItemButtonMoreClick(View view, final Preset preset) {
        String[] options = new String[2];

        boolean isPresetFilesDownloaded = PresetFilesUtils.isPresetDownloaded(getContext(), preset);

        if (preset.id == PreferenceUtil.getCurrentPresetId(getContext()) || (preset.id == 1)) {
            isPresetFilesDownloaded = false;
        }

        if (isPresetFilesDownloaded) {
            options = new String[3];
        }

        options[0] = getString(R.string.presetPopup_item_showPreview);

        boolean isPresetInFavourites = false;
        // Favourites are keyed by the preset id as a string.
        boolean isPresetFavourite = FavouritePresetsManager.isPresetFavourite("" + preset.id);

        if (!isPresetFavourite) {
            options[1] = getString(R.string.presetPopup_item_addToFavourites);
        } else {
            options[1] = getString(R.string.presetPopup_item_removeFromFavourites);
            isPresetInFavourites = true;
        }

        if (isPresetFilesDownloaded) {
            options[2] = getString(R.string.presetPopup_item_deletePresetFiles);
        }

        final ListPopupWindow listPopupWindow = new ListPopupWindow(getActivity());
        listPopupWindow.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.popup_list_item, options));
        listPopupWindow.setContentWidth(getResources().getDimensionPixelSize(R.dimen.ldp_popup_menu_item_width));

        // The favourite state is taken when the popup opens, so item 1 acts on the label the user
        // saw.
        final boolean finalIsPresetFavorite = isPresetInFavourites;
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions match the option indices built above; 2 can only be chosen when the
                // delete option exists.
                if (position == 0) {
                    navigateToPreviewScreen(preset);
                    GoogleAnalyticsUtil.trackOpenPresetPageMoreButtonClickedForPreset(getActivity(), preset.name);
                }

                if (position == 1 && !finalIsPresetFavorite) {
                    FavouritePresetsManager.addPresetToFavourites(getActivity(), "" + preset.id);
                    GoogleAnalyticsUtil.trackAddToFavouriteMoreButtonClickedForPreset(getActivity(), preset.name);
                } else if (position == 1 && finalIsPresetFavorite) {
                    FavouritePresetsManager.removePresetFromFavourites(getActivity(), "" + preset.id);
                    GoogleAnalyticsUtil.trackRemoveFromFavouriteMoreButtonClickedForPreset(getActivity(), preset.name);
                    // Only the favourites tab drops the removed preset, so only there does the
                    // list need rebuilding.
                    if (mPresetType == PRESET_TYPE_FAVORITES) {
                        updatePresetsList();
                    }
                }

                if (position == 2) {

                    GoogleAnalyticsUtil.trackDeletePresetMoreButtonClickedForPreset(getActivity(), preset.name);

                    // The preset's files live in a folder named after its id under the app's files
                    // directory. The size shown is bytes / 1024 / 1024 with two decimals, e.g.
                    // 5,242,880 bytes shows as 5.00.
                    File deleteDir = new File(getActivity().getFilesDir(), String.valueOf(preset.id));
                    long dirSizeBytes = FileUtils.getDirectorySize(deleteDir);
                    float dirSizeMb = dirSizeBytes/1024.0f/1024.0f;
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.presetPopup_item_deletePresetFiles))
                            .setMessage(getString(R.string.presetDeleteDialog_title_delete, preset.name, String.format(Locale.US,"%.2f", dirSizeMb)))
                            .setPositiveButton(getString(R.string.presetDeleteDialog_button_yes), (dialog, whichButton) -> {
                                // The list is rebuilt whether or not deletion succeeded, so the
                                // downloaded tab and later popups match what is on disk; only the
                                // analytics event depends on the result.
                                boolean deleteResult = FileUtils.deleteDirectory(deleteDir);
                                updatePresetsList();

                                if (deleteResult) {
                                    GoogleAnalyticsUtil.trackDeletePresetFiles(getActivity(), preset.name);
                                } else {
                                    GoogleAnalyticsUtil.trackDeletePresetFilesFailed(getActivity(), preset.name);
                                }
                            })
                            .setNegativeButton(getString(R.string.presetDeleteDialog_button_no), (dialog, which) -> {
                                //Canceled
                            })
                            .setIcon(android.R.drawable.ic_delete)
                            .show();
                }

                // Closes the popup after any choice; the delete dialog opened above stays up on
                // its own.
                listPopupWindow.dismiss();
            }
        });
        listPopupWindow.setAnchorView(view);
        listPopupWindow.show();
    }

    /**
     * Fetches the preset catalogue with PresetsGetTask, then parses the stored presets file again
     * and rebuilds the list.
     */
    private void refreshPresetsList() {

        PresetsGetTask presetsGetTask = new PresetsGetTask(getActivity()) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // The flag and spinner are cleared whatever the result, so a failed fetch does not
                // leave the spinner running.
                mIsRefreshingPresetsList = false;
                updatePresetsListRefreshingState();

                // Parsing and the rebuild run only on success and while the fragment is still
                // attached, since they need the activity and its resources; a parse exception is
                // printed and leaves the current list in place.
                if (result && isAdded()) {
                    try {
                        DataProvider.parsePresetsFile(getActivity(), getString(R.string.pref_presets_file_name), true);
                        updatePresetsList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        presetsGetTask.execute();
        // The flag is set after execute; onPostExecute runs later on the main thread, so it still
        // sees the flag set and clears it.
        mIsRefreshingPresetsList = true;

        updatePresetsListRefreshingState();
    }

    private void setupSwipeRefreshLayout() {
        // Each scroll enables swipe refresh only when item 0 is fully visible and the ads strip is
        // not being dragged, and shows the vertical scroll bar only once the first fully visible
        // item is past index 3, i.e. from index 4 on.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int positionAtListStart = 0;
                int visibleItemWhenScrollBarIsShown = 3;

                if (mGridLayoutManager.findFirstCompletelyVisibleItemPosition() == positionAtListStart) {
                    mSwipeRefreshLayout.setEnabled(mAllowSwipeRefreshFlipper);
                } else {
                    mSwipeRefreshLayout.setEnabled(false);
                }

                boolean showScrollBar = (mGridLayoutManager.findFirstCompletelyVisibleItemPosition() > visibleItemWhenScrollBarIsShown);
                mRecyclerView.setVerticalScrollBarEnabled(showScrollBar);
            }
        });
    }

    private void updatePresetsListRefreshingState() {
        if (mIsRefreshingPresetsList) {
            mSwipeRefreshLayout.setRefreshing(true);
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void openCurrentPreset() {
        // Skips navigation once the fragment's state has been saved.
        if (!isStateSaved()) {
            PadsActivity activity = (PadsActivity)getActivity();
            activity.navigateToPlayFragmentFromOtherFragment();
        }
    }

    private void navigateToPreviewScreen(final Preset preset) {
        Intent intent = new Intent(getContext(), PresetPreviewActivity.class);
        intent.putExtra(PresetPreviewFragment.PARAM_PRESET_ID, preset.id);
        // Started from the activity, not the fragment, so the result goes to the activity's
        // onActivityResult.
        getActivity().startActivityForResult(intent, PresetPreviewActivity.LOAD_PRESET_TO_PADS_REQUEST_CODE);
    }

    /**
     * Works on a copy of DataProvider's list, so removing filtered-out presets does not change the
     * shared list. A type other than the three constants leaves the list unfiltered.
     */
    public List<Preset> getPresetsListByType(Context context, int presetType) {


        List<Preset> presetsList = new ArrayList<>(DataProvider.getPresets());

        switch (presetType) {

            case (PRESET_TYPE_ALL):
                //Do nothing
                break;

            case (PRESET_TYPE_DOWNLOADED):
                // Removing through the iterator is what lets items be dropped during the loop
                // without a ConcurrentModificationException.
                ListIterator<Preset> listIterator = presetsList.listIterator();
                while (listIterator.hasNext()) {
                    Preset preset = listIterator.next();
                    if (!PresetFilesUtils.isPresetDownloaded(context, preset)) {
                        listIterator.remove();
                    }
                }
                break;

            case (PRESET_TYPE_FAVORITES):
                ListIterator<Preset> favouritesIterator = presetsList.listIterator();
                while (favouritesIterator.hasNext()) {
                    Preset preset = favouritesIterator.next();
                    if (!FavouritePresetsManager.isPresetFavourite("" + preset.id)) {
                        favouritesIterator.remove();
                    }
                }
                break;
        }

        return presetsList;
    }
}
