package com.pelratro.klistpro.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a lyric file: a song element holding one line element per lyric line, each holding its
 * word elements with their time in ms from the song's start, e.g.
 * {@code <song><line><word time="5000">Hello</word><word time="5400">world</word></line></song>}.
 * The words of a line are joined by one space in the line's text.
 */
public class XmlLyricReader implements ILyricReader {

    @Override
    public LyricProvider load(InputStream inputStream) throws IOException {
        LyricProvider provider = new LyricProvider();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "UTF-8");
            LyricLine line = null;
            int length = 0;
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("line".equals(parser.getName())) {
                    line = new LyricLine();
                    length = 0;
                    provider.addLine(line);
                } else if ("word".equals(parser.getName()) && line != null) {
                    long time = Long.parseLong(parser.getAttributeValue(null, "time"));
                    String word = parser.nextText().trim();
                    if (length > 0) {
                        line.addWord(" ");
                        length++;
                    }
                    line.addWord(word);
                    provider.addWord(time, word, provider.getLineCount(), length, length + word.length() - 1);
                    length += word.length();
                }
            }
        } catch (XmlPullParserException | NumberFormatException e) {
            throw new IOException("Bad lyric file", e);
        } finally {
            inputStream.close();
        }
        return provider;
    }
}
