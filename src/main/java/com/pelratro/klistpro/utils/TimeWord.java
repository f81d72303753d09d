package com.pelratro.klistpro.utils;

/**
 * A lyric word: its time in ms from the song's start, its line counted from 1, and the index of
 * its last character in the line's text.
 */
public class TimeWord {
    private long period;
    private int line;
    private int last;

    public TimeWord(long time, String word, int lineNo, int first, int last) {
        this.period = time;
        this.line = lineNo;
        this.last = last;
    }

    public long getPeriod() {
        return period;
    }

    public int getLine() {
        return line;
    }

    public int getLineSpan() {
        return last;
    }
}
