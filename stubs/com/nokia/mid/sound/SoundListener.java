package com.nokia.mid.sound;

/**
 * Stand-in for the handset's Nokia sound API (no registry serves it): told when a Sound stops.
 */
public interface SoundListener {

    void soundStateChanged(Sound sound, int event);
}
