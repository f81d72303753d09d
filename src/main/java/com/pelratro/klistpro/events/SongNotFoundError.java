package com.pelratro.klistpro.events;

/**
 * Names a song that could not be found; songName may be null.
 */
public class SongNotFoundError {
    public String songName;

    public SongNotFoundError(String songName) {
        this.songName = songName;
    }
}
