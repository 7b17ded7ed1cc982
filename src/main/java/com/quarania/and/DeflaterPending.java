package com.quarania.and;

/**
 * Pending output of the deflater: whole bytes plus a bit accumulator, filled least significant
 * bit first as DEFLATE (RFC 1951) packs its bit stream, and copied out by flush.
 */
class DeflaterPending {

    private final byte[] buf = new byte[1 << 16];
    private int start, end;
    private int bits, bitCount;

    void reset () {
        start = end = bitCount = 0;
        bits = 0;
    }

    /** Writes two whole bytes, high byte first; the bit stream must be byte aligned. */
    void writeShortMSB (int s) {
        buf[end++] = (byte) (s >> 8);
        buf[end++] = (byte) s;
    }

    /** Appends whole bytes; the bit stream must be byte aligned. */
    void writeBlock (byte[] block, int off, int len) {
        System.arraycopy(block, off, buf, end, len);
        end += len;
    }

    /** Appends the low count bits of b (count at most 16). */
    void writeBits (int b, int count) {
        bits |= b << bitCount;
        bitCount += count;
        if (bitCount >= 16) {
            buf[end++] = (byte) bits;
            buf[end++] = (byte) (bits >> 8);
            bits >>>= 16;
            bitCount -= 16;
        }
    }

    int getBitCount () {
        return bitCount;
    }

    /** Pads the bit stream with zero bits up to the next byte boundary. */
    void alignToByte () {
        if (bitCount > 0) {
            buf[end++] = (byte) bits;
            if (bitCount > 8)
                buf[end++] = (byte) (bits >>> 8);
        }
        bits = 0;
        bitCount = 0;
    }

    boolean isFlushed () {
        return end == 0;
    }

    /** Copies up to len whole pending bytes to out and returns how many were copied. */
    int flush (byte[] out, int off, int len) {
        if (bitCount >= 8) {
            buf[end++] = (byte) bits;
            bits >>>= 8;
            bitCount -= 8;
        }
        if (len >= end - start) {
            len = end - start;
            System.arraycopy(buf, start, out, off, len);
            start = 0;
            end = 0;
        } else {
            System.arraycopy(buf, start, out, off, len);
            start += len;
        }
        return len;
    }
}
