package com.pelratro.klistpro.services.media;

/**
 * Receives audio focus gains and losses.
 */
public interface MusicFocusable {
    void onGainedAudioFocus();
    void onLostAudioFocus(boolean canDuck);
}
