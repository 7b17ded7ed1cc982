/*
 * Decodes text from a byte stream: create delegates to the subclass held in instance and returns
 * null when none is set, read fills a char array, and close ends it.
 */
package com.quarania.and;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public abstract class TextDecoder {
    public static TextDecoder instance;

    public static TextDecoder create(InputStream inputStream, String encoding) throws UnsupportedEncodingException {
        return instance != null ? instance.createFor(inputStream, encoding) : null;
    }

    public abstract int read(char[] buffer) throws IOException;

    protected abstract TextDecoder createFor(InputStream inputStream, String encoding) throws UnsupportedEncodingException;

    public abstract void close() throws IOException;
}
