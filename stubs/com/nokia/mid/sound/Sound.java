/*
 * Stand-in for the phone's tone player (Nokia UI API, served by no registry). It plays nothing:
 * it keeps the gain and whether the sound is playing or stopped, so SoundManager's .ott slots run.
 */
package com.nokia.mid.sound;

public class Sound {
    // getState: 0 while playing, 1 when stopped.
    private static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;

    private final byte[] data;
    private int gain;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }

    /**
     * Plays nothing, unlike the real player, and ignores the loop count.
     */
    public void play(int loop) {
        if (data != null && data.length > 0) {
            state = SOUND_PLAYING;
        }
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
