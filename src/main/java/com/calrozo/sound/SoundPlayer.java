/*
 * Abstract base for playing a single sound at a beat position, with play, loop, stop and fade
 * operations left to subclasses. init must set the shared static Context before subclasses use it,
 * and get() always builds a NativeSoundPlayer.
 */
package com.calrozo.sound;

import android.content.Context;

public abstract class SoundPlayer {
    public abstract void play();
    public abstract void sideChain();
    public abstract void loop();
    public abstract void flush();
    public abstract void stopEnd();
    public abstract void stop();
    public abstract void fadeOut();


    protected String soundPath; // path of the sound
    protected int pos;            // beat position

    static protected Context context; // application context
    public static void init(Context con) {
        context=con;
    }

    /**
     * Each call creates a new NativeSoundPlayer and passes the loop flag, sample rate and buffer
     * size straight through.
     */
    public static SoundPlayer get(final String inSoundPath,
                                  int inBeatPosition, boolean loop, int sampleRate, int bufferFrames) {
        return new NativeSoundPlayer(inSoundPath, inBeatPosition, loop, sampleRate, bufferFrames);
    }


    protected SoundPlayer(String inSoundPath, int inBeatPosition) {
        this.soundPath = inSoundPath;
        this.pos = inBeatPosition;
    }

    public void removeSound() {
        // Does nothing by default
    }
}
