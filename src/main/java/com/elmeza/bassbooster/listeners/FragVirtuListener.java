package com.elmeza.bassbooster.listeners;

/** Lets the home page refresh the player bar of its host activity. */
public interface FragVirtuListener {
    void update_player_data();

    void update_play_image();

    void update_pause_image();
}
