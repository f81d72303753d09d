/*
 * Holds parsed lyrics as display lines plus a flat list of timed words, with a cursor into the
 * words for playback. Parsers fill it with addLine and addWord. Playback reads with hasNext and
 * next, repositions with seek or seekToTime, and resets with initIterator. Only next and current
 * are synchronized; the other cursor methods are not.
 */
package com.pelratro.klistpro.utils;

import java.util.ArrayList;

public class LyricProvider {
    private ArrayList<LyricLine> lines;
    private ArrayList<TimeWord> words;
    private int position;

    public LyricProvider() {
        position = 0;
        lines = new ArrayList<LyricLine>();
        words = new ArrayList<TimeWord>();
    }

    public LyricLine getLine(int idx) {
        if (idx >= lines.size())
            return null;

        return lines.get(idx);
    }

    public void addLine(LyricLine line) {
        lines.add(line);
    }

    public void addWord(long time, String word, int lineNo, int first, int last) {
        words.add(new TimeWord(time, word, lineNo, first, last));
    }

    public int getLineCount() {
        return lines.size();
    }

    public int getTotalWords() {
        return words.size();
    }

    public boolean hasNext() {
        return position < words.size();
    }

    public synchronized TimeWord next() {
        return words.get(position++);
    }

    /**
     * Once the cursor has passed the end, returns the last word instead of failing; with no words
     * at all the lookup throws.
     */
    public synchronized TimeWord current() {
        if (position >= words.size())
            return words.get(position - 1);
        return words.get(position);
    }

    /**
     * Clamps the index: past the end gives the last word, negative gives the first.
     */
    public TimeWord at(int pos) {
        if (pos >= words.size())
            return words.get(words.size() - 1);

        if (pos < 0) pos = 0;
        return words.get(pos);
    }

    public void initIterator() {
        position = 0;
    }

    /**
     * Accepts only positions below the last index. With 10 words, seek(8) moves the cursor but
     * seek(9) is ignored.
     */
    public void seek(int pos) {
        if (pos < words.size() - 1) {
            position = pos;
        }

        if (position < 0)
            position = 0;
    }

    /**
     * Finds the first word whose getPeriod exceeds time and moves the cursor two words before it;
     * a match at index 5 gives 3, and one at 0 or 1 gives 0. If no word exceeds time, the cursor
     * stays where it was.
     */
    public void seekToTime(long time) {
        int len = getTotalWords(), i;
        for (i = 0; i < len; i++) {
            TimeWord w = words.get(i);
            if (w.getPeriod() <= time)
                continue;
            // Step back two words before the first one past the given time.
            if (i > 1) {
                position = i - 2;
            } else
                position = 0;
            break;
        }
    }
}
