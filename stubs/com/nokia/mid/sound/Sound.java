package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API sound class, which only Nokia phones carry and no registry
 * serves. It has only the members the game calls; it keeps the sound's data, gain and playing
 * state, and makes no noise, since there is no Nokia sound device here.
 */
public class Sound {
    private final byte[] data;
    private int gain = 255;
    private boolean playing;

    /**
     * The type is ignored here; Nokia's class rejects an unsupported type.
     */
    public Sound(byte[] data, int type) {
        this.data = data;
    }

    /** Starts the sound; loop 0 repeats it until stop. */
    public void play(int loop) {
        playing = data != null && data.length > 0;
    }

    public void stop() {
        playing = false;
    }

    /** Gain runs from 0 (silent) to 255 (full). */
    public void setGain(int gain) {
        this.gain = gain < 0 ? 0 : (gain > 255 ? 255 : gain);
    }
}
