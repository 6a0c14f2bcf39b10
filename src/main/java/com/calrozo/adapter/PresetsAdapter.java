/*
 * Feeds a RecyclerView whose first row is a supplied ads flipper view and whose other rows show
 * presets, with row n bound to preset n-1. Binding fills each preset card and marks the preset
 * whose id matches the one stored in preferences, and clicks are passed to the two listener
 * interfaces. While resumed, a runnable re-posted on the main handler every 16 ms walks the
 * holders attached to the window and overlays download state read from the application's download
 * manager. onResume starts that loop and onPause clears it, so both must follow the host's
 * lifecycle.
 */
package com.calrozo.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.GenreApplication;
import com.calrozo.data.dto.Preset;
import com.calrozo.myutillibrary.imageUtils.ImageProcessingUtils;
import com.calrozo.network.presetsDownloadManager.PresetsDownloadManager;
import com.calrozo.ui.R;
import com.calrozo.ui.view.AdsFlipper.AdsFlipperView;
import com.calrozo.ui.view.ArcView;
import com.calrozo.util.PreferenceUtil;
import com.yelp.android.webimageview.WebImageView;

import java.util.HashSet;
import java.util.List;

public class PresetsAdapter extends RecyclerView.Adapter<PresetsAdapter.ViewHolder> {

    /**
     * Adapter positions below this are not presets: position 0 is the flipper, and RecyclerView's
     * no-position value of -1 also falls below it.
     */
    private static final int FIRST_PRESET_ADAPTER_POSITION = 1;
    private static final int VIEW_TYPE_ADS_FLIPPER = 0;
    private static final int VIEW_TYPE_PRESET = 1;
    private static final int ADAPTER_POSITION_ADS_FLIPPER = 0;

    Activity mActivity;
    List<Preset> mDataSet;
    Handler mHandler = new Handler();
    AdsFlipperView mAdsFlipperView;
    /**
     * Holders currently on screen; only these are refreshed by the update loop. The flipper holder
     * is added here too, but its null preset makes updateDownloadingState skip it.
     */
    HashSet<ViewHolder> mAttachedViews = new HashSet<>();
    OnPresetListItemClickListener mOnPresetListItemClickListener;
    OnPresetListItemMoreButtonClickListener mOnPresetListItemMoreButtonClickListener;
    PresetsDownloadManager mPresetsDownloadManager;
    boolean mIsDestroyed = false;

    /**
     * Runs once at once when onResume calls it, then re-posts itself to the main-thread handler,
     * giving about 60 refreshes a second until onPause empties the handler's queue.
     */
    private Runnable mUpdateUiRunnable = new Runnable() {
        @Override
        public void run() {
            updateDownloadingStates();
            mHandler.postDelayed(this, 16);
        }
    };

    public PresetsAdapter(Activity activity,
                          List<Preset> dataSet,
                          AdsFlipperView adsFlipperView,
                          OnPresetListItemClickListener onPresetListItemClickListener,
                          OnPresetListItemMoreButtonClickListener onPresetListItemMoreButtonClickListener) {
        mDataSet = dataSet;
        mActivity = activity;
        mAdsFlipperView = adsFlipperView;
        mOnPresetListItemClickListener = onPresetListItemClickListener;
        mOnPresetListItemMoreButtonClickListener = onPresetListItemMoreButtonClickListener;
        // The download manager comes from the application object, so the activity's Application
        // must be a GenreApplication or this cast throws ClassCastException.
        mPresetsDownloadManager = ((GenreApplication) activity.getApplication()).getPresetsDownloadManager();
    }

    public void setDataSet(List<Preset> dataSet) {
        mDataSet = dataSet;
        notifyDataSetChanged();
    }

    public void onPause() {
        mHandler.removeCallbacksAndMessages(null);
    }
    public void onResume() {
        mUpdateUiRunnable.run();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {

        View view;

        switch (viewType){
            case VIEW_TYPE_ADS_FLIPPER:
                // mAdsFlipperView is typed as AdsFlipperView, so this picks the ViewHolder
                // overload that looks up no child views.
                return new ViewHolder(mAdsFlipperView);
            case VIEW_TYPE_PRESET:
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presets_list_item, parent, false);
                return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder,
                                 int position) {

        // The flipper row has no preset data to bind; its view is the single supplied instance.
        if(holder.getItemViewType() == VIEW_TYPE_ADS_FLIPPER)
            return;

        // Shift by one for the flipper row: with three presets there are four items, and position
        // 2 binds mDataSet.get(1).
        final Preset preset  =  mDataSet.get(position - 1);
        holder.preset = preset;

        // The holder may be recycled from another preset, so the image view is reset before the
        // new URL load starts.
        holder.coverImage.reset();

        holder.coverImage.setImageUrl(preset.image, bitmap -> {

            // The load callback is moved to the UI thread before the view is touched; the bitmap
            // gets rounded corners whose radius is the space_x1by2 dimension.
            mActivity.runOnUiThread(() -> holder.coverImage.setImageBitmap(
                    ImageProcessingUtils.makeRoundedRectBitmap(
                            bitmap,
                            mActivity.getResources().getDimensionPixelSize(R.dimen.space_x1by2))));
        });
        holder.presetName.setText(preset.name);
        holder.presetAuthor.setText(preset.createdBy);
        holder.sponsored.setVisibility(preset.isSponsored() ? View.VISIBLE : View.GONE);
        holder.premium.setVisibility(preset.isPremium() ? View.VISIBLE : View.GONE);

        holder.item.setOnClickListener(view -> {
            // The position is read at click time rather than captured at bind time, since the row
            // may have moved since it was bound.
            int adapterPosition = holder.getAdapterPosition();
            if(adapterPosition < FIRST_PRESET_ADAPTER_POSITION)
                return;
            mOnPresetListItemClickListener.onPresetListItemClick(mDataSet.get(adapterPosition - 1));
            // Rebinding every row re-runs setupCurrentPresetState, so the selection line follows
            // whatever preset id is stored in preferences after the listener returns.
            notifyDataSetChanged();
        });
        holder.moreButton.setOnClickListener(view -> {
            int adapterPosition = holder.getAdapterPosition();

            if(adapterPosition < FIRST_PRESET_ADAPTER_POSITION)
                return;
            mOnPresetListItemMoreButtonClickListener.onPresetListItemMoreButtonClick(view, mDataSet.get(adapterPosition - 1));
        });

        // A recycled holder may still show another preset's overlay; hiding it here lets the next
        // update tick show it again, with a freshly built background, only if this preset has an
        // active download.
        holder.downloadContainer.setVisibility(View.GONE);
        setupCurrentPresetState(holder, preset);

    }

    private void setupCurrentPresetState(ViewHolder holder, Preset preset) {
        // Checked on every bind against the stored current preset id; the selected cover is dimmed
        // to alpha 178, about 70% of the fully opaque 255.
        if(PreferenceUtil.getCurrentPresetId(mActivity) == preset.id) {
            holder.selectionLine.setVisibility(View.VISIBLE);
            holder.coverImage.setAlpha(178);
        } else {
            holder.selectionLine.setVisibility(View.GONE);
            holder.coverImage.setAlpha(255);
        }
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        mAttachedViews.add(holder);
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        mAttachedViews.remove(holder);
    }

    @Override
    public int getItemCount() {
        // One extra item for the flipper at position 0, so an empty preset list still yields one
        // row.
        return mDataSet.size() + 1;
    }

    public void onDestroy() {
        mIsDestroyed = true;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView downloadBackground;

        ArcView downloadProgressBarBackground;

        Preset preset;

        WebImageView coverImage;
        TextView presetName;
        TextView presetAuthor;
        CardView item;
        View premium;
        View sponsored;
        View selectionLine;
        View moreButton;
        View downloadContainer;
        ArcView downloadProgressBar;


        /**
         * Used for the flipper row; all preset fields stay null, which is why binding checks the
         * view type and the update loop checks for a null preset.
         */
        public ViewHolder(AdsFlipperView itemView) {
            super(itemView);
        }

        public ViewHolder(View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.presets_list_item_cover);
            presetName = itemView.findViewById(R.id.presets_list_item_name);
            presetAuthor = itemView.findViewById(R.id.presets_list_item_author);
            item = itemView.findViewById(R.id.presets_list_item_container);
            premium = itemView.findViewById(R.id.presets_list_item_premium);
            sponsored = itemView.findViewById(R.id.presets_list_item_sponsored);
            selectionLine = itemView.findViewById(R.id.presets_list_item_selection_line);
            moreButton = itemView.findViewById(R.id.presets_list_item_button_more);
            downloadBackground = itemView.findViewById(R.id.preset_list_item_download_background);

            downloadProgressBar = itemView.findViewById(R.id.presets_list_item_progress_bar);
            downloadProgressBarBackground = itemView.findViewById(R.id.presets_list_item_progress_bar_background);
            downloadContainer = itemView.findViewById(R.id.preset_list_item_download_container);

            downloadProgressBar.setStartAngle(-90);

            // The background arc is a full 360-degree ring behind the progress arc, and both use
            // the same stroke dimension.
            downloadProgressBarBackground.setAngle(360);
            downloadProgressBarBackground.setPaintParams(
                    downloadProgressBarBackground.getResources().getColor(R.color.new_background_light),
                    downloadProgressBarBackground.getResources().getDimensionPixelSize(R.dimen.space_x1by2));

            downloadProgressBar.setPaintParams(
                    downloadProgressBar.getResources().getColor(R.color.new_app_main),
                    downloadProgressBar.getResources().getDimensionPixelSize(R.dimen.space_x1by2));
        }


    }

    private void updateDownloadingStates() {
        for(ViewHolder viewHolder : mAttachedViews)
            updateDownloadingState(viewHolder);
    }

    private void updateDownloadingState(ViewHolder holder) {
        if(holder.preset == null)
            return;
        int downloadState = mPresetsDownloadManager.getDownloadState(holder.preset.id);
        if(downloadState != PresetsDownloadManager.STATE_NONE) {
            // The background is built only when the overlay goes from hidden to visible, so the
            // bitmap copy and blur run once per showing rather than on each 16 ms tick.
            if(holder.downloadContainer.getVisibility() != View.VISIBLE) {
                holder.downloadContainer.setVisibility(View.VISIBLE);
                setupDownloadingBackground(holder);
            }
            // states 2 and 3 report progress; any other active state shows an empty arc
            if(downloadState == PresetsDownloadManager.STATE_DOWNLOADING || downloadState == PresetsDownloadManager.STATE_UNPACKING) {
                // Progress is read from the manager without a preset id and treated as a
                // percentage: 45 becomes 0.45 and then 162 degrees of arc.
                float progress = mPresetsDownloadManager.getDownloadProgress() / 100f;
                int degrees = (int)(progress * 360f);
                holder.downloadProgressBar.setAngle(degrees);
            } else {
                holder.downloadProgressBar.setAngle(0);
            }
            holder.downloadProgressBar.invalidate();
        } else {
            // The visibility check avoids setting GONE on every tick for rows with no download.
            if(holder.downloadContainer.getVisibility() == View.VISIBLE)
                holder.downloadContainer.setVisibility(View.GONE);
        }
    }

    private void setupDownloadingBackground(ViewHolder holder) {
        // The cover can serve as a blur source only when the image view holds a BitmapDrawable
        // with a bitmap; anything else, such as no image loaded yet, falls back to a solid colour.
        Drawable previewBackground = holder.coverImage.getDrawable();
        if(!(previewBackground instanceof BitmapDrawable)) {
            setDownloadingBackgroundSolidColor(holder);
            return;
        }
        Bitmap bitmap = ((BitmapDrawable)previewBackground).getBitmap();
        if(bitmap == null) {
            setDownloadingBackgroundSolidColor(holder);
        } else {
            // A mutable copy is blurred, so the bitmap shown on the cover is left unchanged.
            Bitmap blurredBitmap = bitmap.copy(bitmap.getConfig(), true);
            ImageProcessingUtils.blurBitmap(blurredBitmap);
            holder.downloadBackground.setImageBitmap(blurredBitmap);
        }
    }

    private void setDownloadingBackgroundSolidColor(ViewHolder holder) {
        // Clearing the image drawable lets the background colour show through.
        holder.downloadBackground.setImageDrawable(null);
        holder.downloadBackground.setBackgroundColor(
                holder.downloadBackground.getResources().getColor(R.color.new_menu_background));
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the flipper; every other position is treated as a preset.
        switch (position){
            case ADAPTER_POSITION_ADS_FLIPPER:
                return VIEW_TYPE_ADS_FLIPPER;
            default:
                return VIEW_TYPE_PRESET;
        }

    }

    public interface OnPresetListItemClickListener{
        public void onPresetListItemClick(Preset preset);
    }

    public interface OnPresetListItemMoreButtonClickListener {
        public void onPresetListItemMoreButtonClick(View view, Preset preset);
    }
}
