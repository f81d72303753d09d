/*
 * Contract for parsers that build a LyricProvider from a stream; read failures surface as
 * IOException.
 */
package com.pelratro.klistpro.utils;

import java.io.IOException;
import java.io.InputStream;

public interface ILyricReader {
    LyricProvider load(InputStream inputStream) throws IOException;
}
