/*
 * Lists recordings and plays at most one at a time through a single MediaPlayer owned by the
 * adapter. A play button starts, switches or stops playback, and while the player runs a runnable
 * re-posted every 50 ms redraws the progress arc of the playing row. The playing row is tracked by
 * adapter position, with a holder reference that is set and cleared as rows attach and detach, so
 * recycled views show the right icon. onDestroy stops the loop and releases the player, after
 * which it must not be used.
 */
package com.calrozo.adapter;

import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.data.dto.RecordItem;
import com.calrozo.ui.ParameterClickListener;
import com.calrozo.ui.R;
import com.calrozo.ui.view.ArcView;

import java.io.IOException;
import java.util.List;

public class RecordsAdapter extends RecyclerView.Adapter<RecordsAdapter.ViewHolder> {
    private static final int PROGRESS_UPDATE_INTERVAL_MS = 50;
    /**
     * Marks that nothing is playing; it equals RecyclerView's own NO_POSITION value.
     */
    private static final int NO_POSITION = -1;

    List<RecordItem> mDataSet;
    ParameterClickListener mShowMoreClickListener;
    ViewHolder mPlayingHolder = null;
    MediaPlayer mMediaPlayer = new MediaPlayer();
    int mPlayingPosition = NO_POSITION;
    /**
     * Set when playback starts and cleared by the update loop, so the loop can tell a track that
     * ended on its own from one that was never started.
     */
    boolean mIsPlaying = false;
    Handler mHandler = new Handler();
    private Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // When a track reaches its end, the next tick finds the player stopped while
            // mIsPlaying is still true and resets the row once; the loop then ends because nothing
            // re-posts it.
            if(mMediaPlayer.isPlaying()) {
                updateProgress();
                mHandler.postDelayed(mUpdateRunnable, PROGRESS_UPDATE_INTERVAL_MS);
            } else {
                if(mIsPlaying) {
                    mIsPlaying = false;
                    setupStoppedState();
                }
            }
        }
    };

    public RecordsAdapter(List<RecordItem> dataSet) {
        mDataSet = dataSet;
    }

    public void setOnShowMoreClickListener(ParameterClickListener onShowMoreClickListener) {
        mShowMoreClickListener = onShowMoreClickListener;
    }

    public void setDataSet(List<RecordItem> dataSet) {
        mDataSet = dataSet;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        FrameLayout v = (FrameLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.records_list_item, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder,
                                 final int position) {
        final RecordItem recordItem = mDataSet.get(position);
        holder.mFileName.setText(recordItem.fileName);
        holder.mDuration.setText(recordItem.fileLength);
        holder.mModificationDate.setText(recordItem.fileModificationDate);
        holder.mButtonMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mShowMoreClickListener == null)
                    return;
                // The listener receives the row index through setParam before its onClick runs.
                mShowMoreClickListener.setParam(position);
                mShowMoreClickListener.onClick(view);
            }
        });

        holder.mButtonPlay.setOnClickListener(view -> handlePlayClicked(holder, recordItem.filePath));
    }

    private void handlePlayClicked(ViewHolder holder, String path) {
        // Tapping the playing row stops it; tapping another row while something plays switches to
        // that file; otherwise the tapped file starts.
        if(mMediaPlayer.isPlaying()) {
            if(holder.getAdapterPosition() != mPlayingPosition) {
                stopPlayback();
                startPlayback(holder, path);
            } else {
                stopPlayback();
            }
        } else {
            startPlayback(holder, path);
        }
    }

    private void startPlayback(ViewHolder holder, String path) {
        try {
            // reset returns the shared player to its idle state, so a new data source can be set
            // whatever state the last track left it in.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(path);
            // prepare is synchronous, so the file is loaded on the calling thread before start.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IOException e) {
            Log.e("DP24", "Filed to play file: " + e.toString());
            // On failure the method returns before any state or icon changes.
            return;
        }

        mIsPlaying  = true;
        mPlayingHolder = holder;
        holder.mButtonPlay.setImageResource(R.drawable.circle_icon_pause);
        mPlayingPosition = holder.getAdapterPosition();
        // Removing pending callbacks before posting keeps a single update loop running.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(mUpdateRunnable);
    }

    public void stopPlayback() {
        // stop is called only while the player is running; setupStoppedState still resets the row
        // and the loop either way.
        if(mMediaPlayer.isPlaying())
            mMediaPlayer.stop();
        setupStoppedState();

    }

    private void setupStoppedState() {
        if(mPlayingHolder != null) {
            mPlayingHolder.mButtonPlay.setImageResource(R.drawable.circle_icon_play);
            mPlayingHolder.mProgressBar.setAngle(0);
            mPlayingHolder.mProgressBar.invalidate();
        }
        mPlayingHolder = null;
        mPlayingPosition = NO_POSITION;
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public List<RecordItem> getDataSet() {
        return mDataSet;
    }

    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        mMediaPlayer.release();
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        // A holder re-attached at the playing position becomes the progress target and shows the
        // pause icon; any other holder is reset, since it may be a recycled view that last showed
        // the playing row.
        if(holder.getAdapterPosition() == mPlayingPosition) {
            mPlayingHolder = holder;
            holder.mButtonPlay.setImageResource(R.drawable.circle_icon_pause);
            updateProgress();
        } else {
            holder.mButtonPlay.setImageResource(R.drawable.circle_icon_play);
            holder.mProgressBar.setAngle(0);
        }
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        // Dropping the reference keeps updateProgress from drawing on a view that may be rebound
        // to another row; mPlayingPosition is kept so the row is found again when it scrolls back.
        if(holder.getAdapterPosition() == mPlayingPosition) {
            mPlayingHolder = null;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mFileName;
        public TextView mModificationDate;
        public TextView mDuration;
        public ImageView mButtonPlay;
        public ArcView mProgressBar;
        public View mButtonMore;


        public ViewHolder(View v) {
            super(v);
            mFileName = v.findViewById(R.id.records_list_item_file_name);
            mModificationDate = v.findViewById(R.id.records_list_item_modification_date);
            mDuration = v.findViewById(R.id.records_list_item_duration);
            mButtonMore = v.findViewById(R.id.records_list_item_button_more);
            mButtonPlay = v.findViewById(R.id.records_list_item_button_play);
            mProgressBar = v.findViewById(R.id.records_list_item_progress_bar);

            mProgressBar.setPaintParams(mProgressBar.getResources().getColor(R.color.new_app_main),
                    mProgressBar.getResources().getDimensionPixelSize(R.dimen.space_x1by2));
            mProgressBar.setStartAngle(-90);
            mProgressBar.setAngle(90);

        }
    }

    private void updateProgress() {
        if(mPlayingHolder == null)
            return;
        // Both values are doubles so the ratio isn't integer division: 15000 ms into a 60000 ms
        // file gives 0.25, or 90 degrees.
        double pos = mMediaPlayer.getCurrentPosition();
        double dur = mMediaPlayer.getDuration();
        mPlayingHolder.mProgressBar.setAngle((int)(pos / dur * 360d));
        mPlayingHolder.mProgressBar.invalidate();
    }
}
