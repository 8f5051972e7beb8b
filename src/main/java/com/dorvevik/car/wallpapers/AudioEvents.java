package com.dorvevik.car.wallpapers;

/**
 * Events of the audio player of the larger program.
 */
public final class AudioEvents {

    private AudioEvents() {
    }

    /**
     * The playback states that the player broadcasts.
     */
    public enum PlaybackState {
        Playing, Paused, Stopped
    }
}
