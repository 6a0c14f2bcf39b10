package com.calrozo.ui.lightShow;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Light levels of the pads: a pressed pad is lit while held and the light spreads from it to the
 * other pads of the 3-column grid, one step further every SPREAD_STEP_MS, each flash fading out
 * over FADE_MS. The frame runnable is called every frame until all flashes have faded.
 */
public class LightShowAnimator {

    private static final int COLUMNS = 3;
    private static final long FRAME_MS = 16;
    private static final long SPREAD_STEP_MS = 60;
    private static final long FADE_MS = 300;
    private static final int WELCOME_ROUNDS = 3;
    private static final long WELCOME_ROUND_MS = 500;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mOnFrame;
    /**
     * One level per pad, index = row * COLUMNS + column. It is refilled from the flashes on every
     * frame.
     */
    private final float[] mLight;
    // each flash is {pad, start uptime, fade duration}
    private final ArrayList<long[]> mFlashes = new ArrayList<>();
    /**
     * -1 while no pad is held.
     */
    private int mPressedPad = -1;
    private boolean mIsRunning = false;

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            Arrays.fill(mLight, 0f);
            Iterator<long[]> it = mFlashes.iterator();
            while (it.hasNext()) {
                long[] flash = it.next();
                // t is negative for a flash whose spread delay has not yet passed. Such a flash
                // stays queued and adds no light.
                long t = now - flash[1];
                if (t >= flash[2]) {
                    it.remove();
                } else if (t >= 0) {
                    int pad = (int) flash[0];
                    // Light falls linearly from 1 to 0. For example, with a fade of 300 and t =
                    // 150 the level is 0.5. Where flashes overlap, the brightest wins.
                    mLight[pad] = Math.max(mLight[pad], 1f - t / (float) flash[2]);
                }
            }
            // onFrame runs after the levels are rebuilt, so getPadLight returns this frame's
            // values.
            mOnFrame.run();
            // Posting stops once every flash has faded; start() begins a new chain later.
            mIsRunning = !mFlashes.isEmpty();
            if (mIsRunning) {
                mHandler.postDelayed(this, FRAME_MS);
            }
        }
    };

    /**
     * Pads are 0 to padCount - 1, and a pad outside that range throws. Call every method from the
     * main thread, because frames run there and mFlashes is not synchronized.
     */
    public LightShowAnimator(Context context, Runnable onFrame, int padCount) {
        mOnFrame = onFrame;
        mLight = new float[padCount];
    }

    public void padPressed(int pad) {
        padPressed(pad, false);
    }

    /**
     * The welcome show sends several slower waves from the pad over the whole grid.
     */
    public void padPressed(int pad, boolean welcome) {
        long now = SystemClock.uptimeMillis();
        int rounds = welcome ? WELCOME_ROUNDS : 1;
        long fade = welcome ? FADE_MS * 2 : FADE_MS;
        mPressedPad = pad;
        for (int round = 0; round < rounds; round++) {
            for (int j = 0; j < mLight.length; j++) {
                // Grid (Manhattan) distance. For example, pad 0 (row 0, column 0) to pad 5 (row 1,
                // column 2) is 1 + 2 = 3, so its flash starts 3 * 60 = 180 ms later.
                int distance = Math.abs(j / COLUMNS - pad / COLUMNS) + Math.abs(j % COLUMNS - pad % COLUMNS);
                // The pressed pad gets no flash in the first round, since getPadLight shows it at
                // 1 while held and padReleased fades it. Later welcome rounds include it.
                if (distance > 0 || round > 0) {
                    // In a welcome show, round r starts r * 500 ms later and each flash fades over
                    // 600 ms.
                    mFlashes.add(new long[]{j, now + round * WELCOME_ROUND_MS + distance * SPREAD_STEP_MS, fade});
                }
            }
        }
        start();
    }

    public void padReleased() {
        if (mPressedPad >= 0) {
            mFlashes.add(new long[]{mPressedPad, SystemClock.uptimeMillis(), FADE_MS});
            mPressedPad = -1;
            start();
        }
    }

    /**
     * Light of the pad from 0 (dark) to 1 (fully lit).
     */
    public float getPadLight(int pad) {
        // A held pad stays fully lit whatever its flashes are.
        return pad == mPressedPad ? 1f : mLight[pad];
    }

    /**
     * Drops the pending frame and all flashes; a later press starts a fresh chain.
     */
    public void recycle() {
        mHandler.removeCallbacks(mFrame);
        mFlashes.clear();
        Arrays.fill(mLight, 0f);
        mPressedPad = -1;
        mIsRunning = false;
    }

    private void start() {
        // Keeps a single frame chain. Posting again while one is running would add a second chain,
        // and frames would run twice as often.
        if (!mIsRunning) {
            mIsRunning = true;
            mHandler.post(mFrame);
        }
    }
}
