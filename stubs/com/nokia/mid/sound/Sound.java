package com.nokia.mid.sound;

/**
 * Stand-in for the handset's Nokia sound API (no registry serves it). There is no audio device
 * here: it plays nothing, but keeps the state the game asks about (playing, stopped, released)
 * and tells its listener when a playing sound stops.
 */
public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;
    private SoundListener listener;
    private boolean released;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        state = SOUND_STOPPED;
    }

    // a plain tone of freq Hz for duration ms
    public void init(int freq, long duration) {
        state = SOUND_STOPPED;
    }

    // loop 0 repeats until stopped
    public void play(int loop) {
        // a released sound is unusable: it plays no more
        if (!released) {
            state = SOUND_PLAYING;
        }
    }

    public void stop() {
        if (state == SOUND_PLAYING) {
            state = SOUND_STOPPED;
            if (listener != null) {
                listener.soundStateChanged(this, SOUND_STOPPED);
            }
        }
    }

    public void release() {
        stop();
        released = true;
    }

    public int getState() {
        return state;
    }

    // no audio device: the volume changes nothing
    public void setGain(int gain) {
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }
}
