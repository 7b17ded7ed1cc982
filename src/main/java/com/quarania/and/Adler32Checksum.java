package com.quarania.and;

/**
 * Adler-32 checksum used for ZLIB trailers.
 */
public class Adler32Checksum {

    private int checksum;

    public Adler32Checksum () {
        reset();
    }

    /** Reset to initial value. */
    public void reset () {
        checksum = 1;
    }

    /** Update the checksum with given bytes. */
    public void update (byte buf[], int off, int len) {
        int s1 = checksum & 0xffff;
        int s2 = checksum >>> 16;
        while (len > 0) {
            // 3800 bytes per round keep s2 below 2^31: at most 65520 + 3800 * 65520 + 255 * 3800 *
            // 3801 / 2 = 2,090,626,020 before the modulo.
            int n = 3800;
            if (n > len) {
                n = len;
            }
            len -= n;
            while (--n >= 0) {
                s1 = s1 + (buf[off++] & 0xff);
                s2 = s2 + s1;
            }
            s1 = s1 % 65521;
            s2 = s2 % 65521;
        }
        checksum = (s2 << 16) | s1;
    }

    /** Returns checksum so far. */
    public long getValue () {
        return (long) checksum & 0xffffffffL;
    }
}
