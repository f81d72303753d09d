/*
 * Accumulates the words of one displayed line; words are appended without separators, so any
 * spacing must already be in them.
 */
package com.pelratro.klistpro.utils;

public class LyricLine {
    private StringBuffer textLine;

    public LyricLine() {
        textLine = new StringBuffer();
    }

    public void addWord(String word) {
        textLine.append(word);
    }

    public String getText() {
        return textLine.toString();
    }
}
