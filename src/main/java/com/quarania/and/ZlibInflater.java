package com.quarania.and;

import java.util.zip.Inflater;

/**
 * ZLIB (RFC 1950) inflater that ZlibInputStream reads through. A Resource hands out one per
 * worker and resets it between sections; java.util.zip.Inflater does the decoding.
 */
public class ZlibInflater extends Inflater {

    /** Frees the native state once the owning worker stops. */
    public void clear () {
        end();
    }
}
