package com.quarania.and;

import java.nio.charset.StandardCharsets;

/**
 * Byte to text helpers of the stream readers.
 */
public class TextUtil {

    /** One char per byte (ISO-8859-1), as Config reads raw bytes. */
    public static String decode(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.ISO_8859_1);
    }
}
