package com.elmeza.bassbooster.helper;

/** Told by MusicFocusHelper when the audio focus is gained or lost. */
public interface MusicFocusable {
    void onGainedAudioFocus();

    void onLostAudioFocus(boolean canDuck);
}
