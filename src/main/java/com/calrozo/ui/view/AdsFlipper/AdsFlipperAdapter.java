/*
 * A RecyclerView adapter with one page per ad in the given array, in array order. Each bound page
 * loads the ad's image by URL into a WebImageView and, on a tap, opens the ad's link with an
 * ACTION_VIEW intent. The array is kept as given, so the page count follows its length.
 */
package com.calrozo.ui.view.AdsFlipper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.myutillibrary.System.MyLog;
import com.calrozo.ui.R;
import com.yelp.android.webimageview.WebImageView;

/**
 * The ad images, one per page; a tap opens the ad's link.
 */
public class AdsFlipperAdapter extends RecyclerView.Adapter<AdsFlipperAdapter.ViewHolder> {

    private final Activity mActivity;
    private final AdsFlipperAd[] mAds;

    public AdsFlipperAdapter(Activity activity, AdsFlipperAd[] ads) {
        mActivity = activity;
        mAds = ads;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ads_flipper_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AdsFlipperAd ad = mAds[position];
        holder.mImage.setImageUrl(ad.getImage(mActivity));
        // The listener captures the ad bound now; rebinding the holder replaces it with the new
        // ad's link.
        holder.mImage.setOnClickListener(v -> openLink(ad.link));
    }

    @Override
    public int getItemCount() {
        return mAds.length;
    }

    private void openLink(String link) {
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            MyLog.e("No app opens the ad link " + link);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final WebImageView mImage;

        ViewHolder(View itemView) {
            super(itemView);
            // The cast requires the item layout's root to be a WebImageView.
            mImage = (WebImageView) itemView;
        }
    }
}
