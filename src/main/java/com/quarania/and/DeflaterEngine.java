package com.quarania.and;

import java.util.zip.Deflater;

/**
 * DEFLATE (RFC 1951) engine under ZlibDeflater: java.util.zip.Deflater, in raw mode, compresses
 * the input into pending, and Adler32Checksum sums the input for the ZLIB trailer. Levels and
 * strategies 0, 1 and 2 are the java.util.zip ones.
 */
class DeflaterEngine implements DeflaterConstants {

    private final DeflaterPending pending;
    private final Deflater zip = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
    private final Adler32Checksum adler = new Adler32Checksum();
    private final byte[] chunk = new byte[MAX_CHUNK];

    DeflaterEngine (DeflaterPending pending) {
        this.pending = pending;
    }

    void reset () {
        zip.reset();
        adler.reset();
    }

    void setLevel (int level) {
        zip.setLevel(level);
    }

    void setStrategy (int strategy) {
        zip.setStrategy(strategy);
    }

    void setInput (byte[] b, int off, int len) {
        adler.update(b, off, len);
        zip.setInput(b, off, len);
    }

    boolean needsInput () {
        return zip.needsInput();
    }

    int getAdler () {
        return (int) adler.getValue();
    }

    void resetAdler () {
        adler.reset();
    }

    /**
     * Compresses what input there is into pending, at most MAX_CHUNK bytes per call, and returns
     * false once nothing more comes out. flush ends the output on a byte boundary; finish ends
     * the stream with its last block.
     */
    boolean deflate (boolean flush, boolean finish) {
        if (finish)
            zip.finish();
        int count = zip.deflate(chunk, 0, chunk.length, flush ? Deflater.SYNC_FLUSH : Deflater.NO_FLUSH);
        pending.writeBlock(chunk, 0, count);
        return count > 0;
    }
}
