package com.quarania.and;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

// Android-specific implementation of platform-dependent service bridge methods
public class AndroidPlatform extends ServiceBridge {

    // Finds the position of a character starting from the end by using the platform's last-index search
    @Override
    public int indexOf(String str, char ch) {
        return str.lastIndexOf(ch);
    }

    // Finds the position of a character starting from a given position going backwards
    @Override
    public int indexOf(String str, char ch, int fromIndex) {
        return str.lastIndexOf(ch, fromIndex);
    }

    // Nothing to do on Android
    @Override
    public void recycle(Object o) {
    }

    // Creates a new plain object
    @Override
    public Object obtainBuffer() {
        return new Object();
    }

    // Decodes bytes into a string using the configured character encoding
    @Override
    public String decodeBytes(byte[] data, int offset, int length) throws UnsupportedEncodingException {
        // Uses Config.encoding, which joinStrings sets.
        return new String(data, offset, length, Config.encoding);
    }

    // Notifies a waiting thread by calling notify on the given object
    @Override
    public void release(Object obj) {
        // The caller must hold obj's monitor, or IllegalMonitorStateException is thrown.
        obj.notify();
    }

    // Waits on the given object with a timeout
    @Override
    public void waitOn(Object obj, long timeoutMillis) throws InterruptedException {
        // The caller must hold obj's monitor; a timeout of 0 waits until notified.
        obj.wait(timeoutMillis);
    }

    // Tries to find a usable character encoding from a list and stores it in Config
    @Override
    public void joinStrings(String[] encodings, String defaultEncoding) {
        String selected = null;
        // A null or empty list falls back to defaultEncoding.
        for (int i = 0; encodings != null && i < encodings.length; i++) {
            selected = encodings[i];
            InputStreamReader reader = null;
            try {
                byte[] sample = new byte[]{20, -16};
                ByteArrayInputStream stream = new ByteArrayInputStream(sample);
                reader = new InputStreamReader(stream, selected);
                int ch1 = reader.read();
                int ch2 = reader.read();
                reader.close();
                // Stops at the first encoding whose two decoded values are not both 0. If none
                // stops the loop, the last entry that did not throw stays selected.
                if (ch1 + ch2 != 0) {
                    break;
                }
            } catch (Exception ex) {
                // An encoding that throws is dropped, whether or not the reader was opened.
                if (reader != null) {
                    selected = null;
                    try {
                        reader.close();
                        selected = null;
                    } catch (IOException ignored) {
                    }
                } else {
                    selected = null;
                }
            }
        }
        Config.encoding = selected != null ? selected : defaultEncoding;
    }
}
