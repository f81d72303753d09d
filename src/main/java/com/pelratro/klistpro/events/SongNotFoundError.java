package com.pelratro.klistpro.events;

/**
 * Names, by its number, a song whose file could not be found; songNo may be null.
 */
public class SongNotFoundError {
    public String songNo;

    public SongNotFoundError(String songNo) {
        this.songNo = songNo;
    }
}
